/*
 * Drives a native map renderer from a GLSurfaceView by forwarding each GL callback to MapJNI with
 * the nativeHandle of the MapSurfaceView passed to the constructor. onSurfaceCreated sets up the
 * native context, onSurfaceChanged sets the viewport, and onDrawFrame renders one frame and then
 * calls an optional frame hook. A nativeHandle of zero skips context setup and frame drawing.
 * After the first drawn frame, one task is posted to the UI thread that makes the view background
 * transparent.
 */
package com.norbelix.mobile.lbs.map;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapSurfaceRenderer implements GLSurfaceView.Renderer {
	private boolean clearBackground = true;
	private boolean paused = false;
	private MapSurfaceView view;

	/**
	 * Optional hook, called on the GL thread after each native frame with the same GL object; null
	 * means no hook runs.
	 */
	VideoListRequest.MapDrawFrameHelper frameListener;

	public MapSurfaceRenderer(MapSurfaceView v) {
		view = v;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if(view != null && view.nativeHandle != 0) 
		MapJNI.initContext(view.nativeHandle);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if(view != null) 
		MapJNI.nativeSetViewport(view.nativeHandle, 0,0,width,height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if(view == null || view.nativeHandle==0) return;

		MapJNI.nativeRenderFrame(view.nativeHandle);
		
		if(frameListener != null)
		{
			frameListener.onDrawFrame(gl);
		}

		// The flag is cleared before posting, so this runs once per renderer; view.post is needed
		// because GL callbacks run on the GL thread, not the UI thread.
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
