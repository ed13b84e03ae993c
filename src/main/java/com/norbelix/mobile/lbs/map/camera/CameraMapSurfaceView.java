/*
 * Shows a transparent camera map, drawn by native code, on a GLSurfaceView placed above other
 * surfaces. Construction creates the native instance and sets a renderer that builds the native GL
 * context, sets the viewport and draws only on request. The marker, route and location methods
 * call the native side and then request a frame. In teardown, surfaceDestroyed releases the GL
 * context on the GL thread and waits for it; the native instance is freed by whichever of
 * surfaceDestroyed and onDestroy comes second.
 */
package com.norbelix.mobile.lbs.map.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.norbelix.mobile.lbs.mapres.MapResLoader;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraMapSurfaceView extends GLSurfaceView {

	public interface OnMapLoadListener {
		public void onMapLoad();
	}

	private static MapResLoader resLoader = new MapResLoader();
	/**
	 * Native instance handle; it is 0 after release, which turns the methods that check it into
	 * no-ops.
	 */
	public long handle;
	/**
	 * Id returned by the last addRouteLine; setCurSegPos sends nothing while it is 0.
	 */
	public int overlayId;
	private boolean destroyRequested = false;
	private boolean surfaceDestroyed = false;
	private boolean glContextReleased = false;
	/**
	 * These defaults are kept when the Activity has no WindowManager.
	 */
	private float density = 2.0f;
	private int dpi = 326;
	private OnMapLoadListener mapLoadListener = null;

	public final void setOnMapLoadListener(OnMapLoadListener listener) {
		mapLoadListener = listener;
	}

	public CameraMapSurfaceView(Context context) {
		super(context);
		init();
	}

	public CameraMapSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		surfaceDestroyed = false;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Runs before super.surfaceDestroyed, while the GL thread can still run the queued
		// release.
		waitOpenGLDestroy();
		surfaceDestroyed = true;
		super.surfaceDestroyed(holder);
		if (destroyRequested) {
			release();
		}
	}

	private void init() {
		getHolder().setFormat(PixelFormat.TRANSLUCENT);	//	TRANSLUCENT
		setEGLContextClientVersion(2);
		// Requests 8 bits per RGBA channel and a 16-bit depth buffer with no stencil; with the
		// TRANSLUCENT format this gives the surface an alpha channel.
		setEGLConfigChooser(8,8,8,8,16,0);
		setZOrderOnTop(true);   //  设置画布  背景透明
		if (handle == 0) {
			handle = CameraMapJNI.createInstance();
			
			// 获取屏幕dpi
			Activity activity = (Activity) getContext();
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager w = activity.getWindowManager();
			if (w != null) {
				Display display = w.getDefaultDisplay();
				display.getMetrics(dm);
				// Takes the largest of the two physical dpi values and the density bucket, rounded
				// up: xdpi 320.5, ydpi 319 and densityDpi 320 give 321.
				dpi = (int) Math.ceil(Math.max(Math.max(dm.xdpi, dm.ydpi), dm.densityDpi));
				density = dm.density;
				Log.d("QCameraMap", "density:" + density + " dpi:" + dpi);
			}
		}

		destroyRequested = false;
		final CameraMapSurfaceView surface = this;
		setRenderer(new GLSurfaceView.Renderer() {

			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				// Runs on the GL thread each time a GL context is created, and notifies the
				// listener on that thread too.
				CameraMapJNI.createContext(handle, density, dpi);
				if (mapLoadListener != null) {
					mapLoadListener.onMapLoad();
				}
				Log.d("QCameraMap", "createContext");
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				if (handle != 0) {
					CameraMapJNI.setViewPort(handle, 0, 0, width, height);
					Log.d("QCameraMap", "setViewPort:w=" + width + " h=" + height);
				}
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				if (handle != 0) {
					// A true result asks for another frame, so an animation keeps rendering in the
					// WHEN_DIRTY mode until the native side returns false.
					if (CameraMapJNI.drawFrame(handle)) {
						surface.requestRender();
					}
				}
			}
		});

		// Frames are drawn only after requestRender.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	private void waitOpenGLDestroy() {
		if (handle != 0) {
			glContextReleased = false;
			// releaseContext must run on the GL thread, so it is queued there while this thread
			// polls the flag.
			this.queueEvent(new Runnable() {
				@Override
				public void run() {
					CameraMapJNI.releaseContext(handle);
					glContextReleased = true;
				}
			});
			// Wait for the GL thread, giving up after about a second or on interrupt
			int i = 0;
			while (!glContextReleased) {
				try {
					Thread.sleep(50);
					// Each pass sleeps 50 ms and the check passes 20 times, so the loop gives up
					// after the 21st sleep, about 1050 ms.
					if (++i <= 20) {
						continue;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			}

			if (!glContextReleased) {
				Log.d("CameraMapSurfaceView", "openGLContext Release fail");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Releases now if the surface is already gone, otherwise once it is destroyed.
	 */
	public void onDestroy() {
		if (surfaceDestroyed) {
			destroyRequested = true;
			release();
		} else {
			destroyRequested = true;
		}
	}

	/**
	 * 资源释放
	 */
	private void release() {
		// Runs only after onDestroy has asked for it; zeroing handle stops later calls from
		// reaching the freed instance.
		if (destroyRequested) {
			CameraMapJNI.releaseInstance(handle);
			handle = 0;
		}
	}

	@Override
	public void requestRender() {
		super.requestRender();
	}

	public void addRouteLine(long nativeInstance, String name) {
		if (handle != 0) {
			overlayId = CameraMapJNI.addOverlayRoute(handle,nativeInstance, name);
			requestRender();
		}
	}

	public int addScreenMarker(float sx, float sy, float sw, float sh, float ax, float ay, String filePath, String text, float x, float y, float w, float h) {
		int id = 0;
		if (handle != 0) {
			// sx, sy and ay are divided by density and the other values are passed as given; with
			// density 3, sx 300 becomes 100.
			id = CameraMapJNI.addOverlayScreen(handle, sx /density, sy / density, sw, sh, ax, ay / density, filePath, text, x, y, w, h);
			requestRender();
		}
		return id;
	}

	public void removeScreenMarker(int id) {
		if (handle != 0) {
			CameraMapJNI.removeOverlayScreen(handle, id);
			requestRender();
		}
	}
	
	public void updateScreenMarker(int id, float x, float y, float scale) {
		if (handle != 0) {
			// Position and scale are all divided by density: with density 2, x 200, y 100 and
			// scale 2 become 100, 50 and 1.
			CameraMapJNI.updateOverlayScreen(handle, id, x / density, y / density, scale / density);
			requestRender();
		}
	}

	public void clearAllMarker() {
		if (handle != 0) {
			CameraMapJNI.clearAllOverlay(handle);
			requestRender();
		}
	}

	public void showAllMarker(boolean visible) {
		if (handle != 0) {
			CameraMapJNI.showAllOverlay(handle, visible);
			requestRender();
		}
	}

	public void showOverlayMarker(int id, boolean visible) {
		if (handle != 0) {
			CameraMapJNI.showOverlayScreen(handle, id, visible);
			requestRender();
		}
	}

	public void setViewPort(int x, int y, int w, int h) {
		if (handle != 0) {
			// Unlike the marker methods, this requests no new frame.
			CameraMapJNI.setViewPort(handle, x, y, w, h);
		}
	}

	public void onLocation(double lng, double lat, float routeAngle, float angle, float spc, long time) {
		if (handle != 0) {
			// The tilt is routeAngle plus 90, capped at 90, and any result of 0 or less becomes 1:
			// routeAngle -30 gives 60, 10 gives 90 and -120 gives 1.
			float f = routeAngle + 90;
			if (f > 90) {
				f = 90;
			}
			if (f <= 0) {
				f = 1;
			}
			CameraMapJNI.locateTo(handle, lng, lat, f, angle, spc, time);
			requestRender();
		}
	}
	
	public void setCurSegPos(int id, double lng, double lat) {
		if(overlayId != 0) {
			CameraMapJNI.nativeSetCurSegPos(handle, overlayId, id, lng, lat);
		}
	}

	protected static byte[] toLoadResource(final String resourceZipFileName, final String resourceName, final String extFileName) {
		// All views share one static loader.
		return resLoader.load(resourceZipFileName, resourceName, extFileName);
	}
}
