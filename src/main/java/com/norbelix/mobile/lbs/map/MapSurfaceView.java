/*
 * A GL surface view that hosts a native map instance: initMap creates the native map through
 * MapJNI, installs an OpenGL ES 2.0 context factory, a 5-6-5 colour config chooser and a renderer
 * that draws only when dirty, and returns the native handle. Touch events become arrays of pointer
 * ids and coordinates, which go to the native map with a phase code. Teardown is split between
 * release() and surfaceDestroyed. The GL context is released on the handler thread when the
 * surface goes. The native instance is freed only once the surface is gone, whichever of the two
 * calls comes last. nativeHandle is mirrored into MapCtrl so both read zero after release.
 */
package com.norbelix.mobile.lbs.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.norbelix.mobile.lbs.appfactory.QHAppFactory;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

final class MapSurfaceView extends GLSurfaceView {
	static String TAG = "MapSurfaceView";
	/**
	 * Bound to the looper of the thread that constructs the view; surfaceDestroyed runs the GL
	 * context release on that looper.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Handle of the native map instance; 0 means there is none, and the touch path,
	 * surfaceDestroyed and releaseNative all test for that.
	 */
	public long nativeHandle = 0;
	private long nativeContext = 0;
	
	private float density = 0;
	private int dpi = 0;
	
	private MapCtrl mapCtrl;
	
	private MapSurfaceRenderer renderer = null;
	
	MapCtrl.OnMapTouchListener touchListener = null;
	
	/**
	 * destroyPending records a release() that came while a surface existed; surfaceGone is true
	 * from initMap until surfaceCreated, and again after surfaceDestroyed.
	 */
	private boolean destroyPending = false;
	private boolean surfaceGone = false;
	
	public MapSurfaceView(Context context) {
		super(context);

		setBackgroundColor(0xfff7f3ef);
	}

	/**
	 * renderer is only created in initMap, so this must be called after initMap.
	 */
	public final void setFrameListener(VideoListRequest.MapDrawFrameHelper frameListener) {
		this.renderer.frameListener = frameListener;
	}
	
	public final MapCtrl getMapCtrl() {
		return mapCtrl;
	}
	
	private void releaseNative() {
		if (nativeHandle != 0) {
			// The field is cleared and copied to mapCtrl before the native call, so nothing
			// reading either handle uses the instance being freed.
			long handle = nativeHandle;
			nativeHandle = 0;
			mapCtrl.nativeHandle = nativeHandle;
			
			if (QHAppFactory.debug) {
				Log.d(TAG, "map released:" + handle);
			}
			
			MapJNI.nativeReleaseInstance(nativeContext, handle);
		}
	}
	
	/**
	 * With no surface the instance is freed at once; otherwise surfaceDestroyed frees it after the
	 * GL context has been released.
	 */
	public final void release() {
		if (surfaceGone) {
			releaseNative();
		}
		else {
			destroyPending = true;
		}
	}
	
	@Override
	public final void onResume() {
		super.onResume();
	}
	
	@Override
	public final void onPause() {
		super.onPause();
	}
	
	public final long initMap(long nc, float newDensity, int newDpi,
			MapOptions options, boolean chinese, String userAgent) {
		nativeContext = nc;

		mapCtrl = new MapCtrl(this);

		// Fixed default centre and zoom 15, replaced by the options' camera position when one is
		// given; the chosen centre also seeds MapCtrl's location data.
		float lng = 116.48953f;
		float lat = 39.982246f;
		float level = 15;

		if (options != null && options.cameraPosition != null) {
			lng = (float) options.cameraPosition.targetLng;
			lat = (float) options.cameraPosition.targetLat;

			level = options.cameraPosition.zoom;
		}

		mapCtrl.myLocationData.longitude = (float) lng;
		mapCtrl.myLocationData.latitude = (float) lat;


		density = newDensity;
		dpi = newDpi;
		
		// GLSurfaceView needs the context factory and config chooser set before setRenderer; the
		// chooser asks for 5-6-5 colour with no alpha.
		setEGLContextFactory(new ContextFactory());
        setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, 16, 0));
        renderer = new MapSurfaceRenderer(this);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
		
        // A native instance is created only when none exists, so a repeated initMap keeps the
        // current handle.
        if (nativeHandle == 0) {
			nativeHandle = MapJNI.nativeCreateInstance(nativeContext, mapCtrl, density, dpi, lng, lat, level,
					chinese, userAgent);
			
			if (QHAppFactory.debug) {
				Log.d(TAG, "map create:" + nativeHandle);
			}
			
			mapCtrl.nativeHandle = nativeHandle;
		}
		
		destroyPending = false;
		// No surface exists yet, so a release() made before surfaceCreated frees the instance
		// immediately.
		surfaceGone = true;
		
		return nativeHandle;
	}
	
	
	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		
		// From here on release() defers to surfaceDestroyed; the loaded listener is notified on
		// every surface creation.
		surfaceGone = false;
		
		if (this.loadedListener != null) {
			this.loadedListener.onMapLoaded();
		}
	}
	
	boolean contextReleased = false;
	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		if (nativeHandle != 0) {
			
			// The context release runs inline when this thread is already on the handler's looper;
			// otherwise it is posted and this thread waits for the flag below.
			contextReleased = false;
			final long handle = nativeHandle;
			Runnable releaseTask = new Runnable() {

				@Override
				public final void run() {
					MapJNI.releaseContext(handle);
					if (QHAppFactory.debug) {
						Log.d(TAG, "content released");
					}

					contextReleased = true;
				}
			};
			if (Looper.myLooper() == handler.getLooper()) {
				releaseTask.run();
			} else {
				handler.post(releaseTask);
			}
			
			// wait briefly for the GL context to be released on the handler thread
			int checkCount = 0;
			// Polls every 50 ms and gives up after the second sleep, so the wait is about 100 ms
			// at most; an interrupt also ends it.
			while (!contextReleased) {
				try {
					Thread.sleep(50);
					checkCount++;
					if (checkCount > 1) {
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
			
			if (!contextReleased) {
				Log.e(TAG, "openGLContext Release fail");
			}
			
		}

		surfaceGone = true;
		
		super.surfaceDestroyed(holder);	
		Log.d(TAG, "surfaceDestroyed released");
		// A release() that arrived while the surface existed is carried out here, after
		// super.surfaceDestroyed has returned.
		if (destroyPending) {
			releaseNative();
		}
	}
	
	MapCtrl.OnMapLoadedListener loadedListener = null;


	private int paddingLeft = 0;
	private int paddingTop = 0;

	/**
	 * These offsets are added to every touch coordinate before it reaches the native map.
	 */
	public final void setViewportOffset(int left, int top) {
		paddingLeft = left;
		paddingTop = top;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		
		try {
			
			// The base view sees every event first; without a native instance the event is not
			// consumed.
			super.onTouchEvent(event);
			if (nativeHandle == 0) {
				return false;
			}
			
			int count = event.getPointerCount();
			if (count <= 0) {
				return false;
			}
			
			int[] pointerIds = new int[count];
			float[] pointerX = new float[count];
			float[] pointerY = new float[count];
			
			for (int i=0; i<count; i++) {
				pointerIds[i] = event.getPointerId(i);
				// Example: a touch at x 100 with paddingLeft 20 is sent as 120.5.
				pointerX[i] = event.getX(i) + 0.5f + paddingLeft;
				pointerY[i] = event.getY(i) + 0.5f + paddingTop;
			}
			
			// The last argument is the phase, 0 press, 1 move and 2 lift; a first press and a
			// final lift send a count of 1.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				MapJNI.nativeOnTouch(nativeHandle, 1, pointerIds, pointerX, pointerY, 0);
				break;
				
			case MotionEvent.ACTION_MOVE:
				MapJNI.nativeOnTouch(nativeHandle, count, pointerIds, pointerX, pointerY, 1);
				break;
			case MotionEvent.ACTION_UP:
				MapJNI.nativeOnTouch(nativeHandle, 1, pointerIds, pointerX, pointerY, 2);
				break;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				MapJNI.nativeOnTouch(nativeHandle, count, pointerIds, pointerX, pointerY, 0);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The lifting pointer's slot is filled with a neighbour's, so the native side sees
				// count points without the departing one. Example: with 3 pointers and index 1
				// lifting, the ids at indices [0,0,2] are sent.
				if (count > 1) {
					for (int i=0; i<count; i++) {
						int index = i;
						
						if (i == event.getActionIndex()) {
							if (index > 0) {
								index = i-1;
							}
							else {
								index = i + 1;
							}
						}
						
						pointerIds[i] = event.getPointerId(index);
						pointerX[i] = event.getX(index) + 0.5f + paddingLeft;
						pointerY[i] = event.getY(index) + 0.5f + paddingTop;
					}
					
					MapJNI.nativeOnTouch(nativeHandle, count, pointerIds, pointerX, pointerY, 2);
				}
				
				
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancel is sent as a lift of all current pointers.
				MapJNI.nativeOnTouch(nativeHandle, count, pointerIds, pointerX, pointerY, 2);
			default:
				break;
			}
			
			
			// Exceptions from the native calls or the listener are caught, and the event still
			// counts as consumed.
			if (touchListener != null) {
				touchListener.onTouch(event);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		 
		// Only a missing instance or an empty pointer list returns false, so the view keeps
		// receiving the rest of a gesture.
		return true;
	}
	
	
	/**
	 * Creates the rendering context with client version 2, requesting OpenGL ES 2.0, and logs
	 * pending EGL errors before and after creation.
	 */
	static final class ContextFactory implements GLSurfaceView.EGLContextFactory {
		private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		@Override
		public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
			if (QHAppFactory.debug) {
				Log.d(TAG, "creating OpenGL ES 2.0 context");
			}
			
			checkEglError("Before eglCreateContext", egl);
	        int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
	        EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
	        checkEglError("After eglCreateContext", egl);
	        return context;
		}

		@Override
		public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}
	
	/**
	 * Check to see if we have any pending EGL errors
	 */
	private static  void checkEglError(String prompt, EGL10 egl) {
        int error;
        // Drains every queued EGL error, logging each one with the prompt, until eglGetError
        // reports success.
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
        }
        
        return;
	}
	
	static final class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
		private static int EGL_OPENGL_ES2_BIT = 4;
		/**
		 * Minimum query: at least 4 bits per colour channel and ES 2.0 renderable; findConfig then
		 * picks among the matches.
		 */
		private static int[] configSpec = {
			EGL10.EGL_RED_SIZE, 4,
			EGL10.EGL_GREEN_SIZE, 4,
			EGL10.EGL_BLUE_SIZE, 4,
			
			EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
			EGL10.EGL_NONE
		};
		
		public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
			redSize = r;
			greenSize = g;
			blueSize = b;
			alphaSize = a;
			this.depthSize = 16;
			this.stencilSize = 0;
		}

		@Override
		public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

			// Get the number of minimally matching EGL configurations
			int[] num_config = new int[1];
			// The first call passes a null array only to count the matches; the second fills an
			// array of that size.
			egl.eglChooseConfig(display, configSpec, null, 0, num_config);

			int numConfigs = num_config[0];

			if (numConfigs <= 0) {
				throw new IllegalArgumentException(
						"No configs match configSpec");
			}

			// Allocate then read the array of minimally matching EGL configs
			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, configSpec, configs, numConfigs,
					num_config);

			EGLConfig config = findConfig(egl, display, configs);

			return config;
		}
		
		/**
		 * Returns the first config whose depth and stencil reach the minimums and whose red,
		 * green, blue and alpha sizes equal the requested ones exactly, or null if none does.
		 */
		private EGLConfig findConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
			for (EGLConfig config : configs) {
				int d = getConfigAttrib(egl, display, config, android.opengl.EGL14.EGL_DEPTH_SIZE, 0);
				int s = getConfigAttrib(egl, display, config, android.opengl.EGL14.EGL_STENCIL_SIZE, 0);
				if ((d >= depthSize) && (s >= stencilSize)) {
					int r = getConfigAttrib(egl, display, config,
							android.opengl.EGL14.EGL_RED_SIZE, 0);
					int g = getConfigAttrib(egl, display, config,
							android.opengl.EGL14.EGL_GREEN_SIZE, 0);
					int b = getConfigAttrib(egl, display, config,
							android.opengl.EGL14.EGL_BLUE_SIZE, 0);
					int a = getConfigAttrib(egl, display, config,
							android.opengl.EGL14.EGL_ALPHA_SIZE, 0);
					if ((r == redSize) && (g == greenSize)
							&& (b == blueSize) && (a == alphaSize)) {
						return config;
					}
				}
			}
			return null;
		}
		
		/**
		 * Reads one attribute into the shared value array; a failed query yields 0.
		 */
		private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
			if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
				return value[0];
			}
			
			return 0;
		}

		 private int[] value = new int[1];
		    
	        private int redSize;
	        private int greenSize;
	        private int blueSize;
	        private int alphaSize;
	        private int depthSize;
	        private int stencilSize;
	}
}
