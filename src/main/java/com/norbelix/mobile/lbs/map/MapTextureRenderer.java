/*
 * Drives a native map renderer from a GLTextureView, forwarding each GL callback to MapJNI with
 * the nativeInstance of the MapTextureView passed to the constructor. Context creation is paired
 * with a release in onSurfaceDestroyed, and while nativeInstance is zero, context init, release
 * and frame drawing are all skipped. The viewport given to native code is the surface size minus
 * the map controller's viewport offsets. Debug logging is on only when QHAppFactory.debug is set.
 */
package com.norbelix.mobile.lbs.map;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.norbelix.mobile.lbs.appfactory.QHAppFactory;
import com.norbelix.mobile.lbs.map.camera.GLTextureView;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapTextureRenderer implements GLTextureView.Renderer {
	private boolean clearBackground = true;
	private boolean paused = false;
	private MapTextureView view;

	/**
	 * Optional hook, called on the GL thread after each native frame with the same GL object; null
	 * means no hook runs.
	 */
	VideoListRequest.MapDrawFrameHelper frameListener;

	public MapTextureRenderer(MapTextureView v) {
		view = v;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if(QHAppFactory.debug) {
			Log.d("GLTextureView", "onSurfaceCreated");
		}
		if(view != null && view.nativeInstance != 0) 
		MapJNI.initContext(view.nativeInstance);
	}
	
	@Override
	public void onSurfaceDestroyed(GL10 gl) {
		if(QHAppFactory.debug) {
			Log.d("GLTextureView", "onSurfaceDestroyed");
		}
		if(view != null && view.nativeInstance != 0) 
 		MapJNI.releaseContext(view.nativeInstance);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		int offsetX = view.getMapCtrl().getViewportOffsetX();
		int offsetY = view.getMapCtrl().getViewportOffsetY();
		// The origin stays at 0,0 and the size shrinks by the offsets; e.g. a 1080x1920 surface
		// with offsets 0 and 120 gives a 1080x1800 viewport.
		int w = width - offsetX;
		int h = height - offsetY;
		if(QHAppFactory.debug) {
			Log.d("GLTextureView", "onSurfaceChanged2,w=" + width + ",h=" + height +",cliped: w=" + w + ",h=" + h);
		}
		if(view != null) 
		MapJNI.nativeSetViewport(view.nativeInstance, 0,0, w, h);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if(view == null || view.nativeInstance==0) return;

		MapJNI.nativeRenderFrame(view.nativeInstance);
	
		if(frameListener != null)
		{
			frameListener.onDrawFrame(gl);
		}

		// The flag is cleared before posting, so this runs once per renderer; view.post moves
		// setBackgroundColor from the GL thread onto the UI thread.
		if (clearBackground) {
			clearBackground = false;
			view.post(new Runnable() {
				@Override
				public void run() {
					view.setBackgroundColor(Color.TRANSPARENT);
				}
			});
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void captureScreen(GL10 gl) {
		int width = view.getWidth();
		int height = view.getHeight();

		int bitmapBuffer[] = new int[width * height];
		int bitmapSource[] = new int[width * height];
		IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
		intBuffer.position(0);

		gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
		int offset1, offset2;
		// flip vertically and swap the red and blue channels
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				offset1 = i * width + j;
				offset2 = (height - i - 1) * width + j;
				int texturePixel = bitmapBuffer[offset1];
				int blue = (texturePixel >> 16) & 0xff;
				int red = (texturePixel << 16) & 0xffff0000;
				int pixel = (texturePixel & 0xff00ff00) | red | blue;
				bitmapSource[offset2] = pixel;
			}
		}
		Bitmap.createBitmap(bitmapSource, width, height, Bitmap.Config.ARGB_8888);
	}
}
