/*
 * Drives a TextureView with EGL14 on a private HandlerThread. setRenderer starts the thread, and
 * the surface-texture callbacks create and tear down the display, context and window surface on
 * it. requestRender, onResume, onPause and onDestroy post or gate work there. setRenderer must run
 * before the texture becomes available, because those callbacks post to glHandler without a null
 * check.
 */
package com.norbelix.mobile.lbs.map.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.TextureView;

import javax.microedition.khronos.opengles.GL10;

/**
 * TextureView that renders with OpenGL ES 2.0 on its own thread, like GLSurfaceView with render
 * mode "when dirty": a frame is drawn on requestRender. The renderer callbacks run on the GL
 * thread with the context current; ES 2.0 renderers use GLES20, so their GL10 and EGLConfig
 * arguments are null.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);

		void onSurfaceDestroyed(GL10 gl);
	}

	private Renderer renderer;
	private HandlerThread glThread;
	private Handler glHandler;
	private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
	private EGLContext context = EGL14.EGL_NO_CONTEXT;
	private EGLSurface surface = EGL14.EGL_NO_SURFACE;
	private int surfaceWidth;
	private int surfaceHeight;
	/**
	 * Checked inside each posted frame, so frames queued before onPause are skipped rather than
	 * drawn.
	 */
	private boolean paused;
	/**
	 * Set on the GL thread by onDestroy. If a surface still exists, the thread quits only after
	 * onSurfaceTextureDestroyed has released EGL.
	 */
	private boolean destroyed;

	public GLTextureView(Context context) {
		super(context);
		setSurfaceTextureListener(this);
	}

	public GLTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	/**
	 * A TextureView draws no background; the renderer's clear colour stands for it.
	 */
	@Override
	public void setBackgroundColor(int color) {
	}

	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
		// A second call only swaps the renderer and reuses the running thread.
		if (glThread == null) {
			glThread = new HandlerThread("GLTextureView");
			glThread.start();
			glHandler = new Handler(glThread.getLooper());
		}
	}

	public int getSurfaceWidth() {
		return surfaceWidth;
	}

	public int getSurfaceHeight() {
		return surfaceHeight;
	}

	public void requestRender() {
		if (glHandler != null) {
			glHandler.post(new Runnable() {
				@Override
				public void run() {
					// Frames requested before the surface exists or after it is destroyed are
					// dropped. Because the handler runs tasks in order, the setup posted by
					// onSurfaceTextureAvailable runs before that method's follow-up frame.
					if (!paused && surface != EGL14.EGL_NO_SURFACE) {
						renderer.onDrawFrame(null);
						EGL14.eglSwapBuffers(display, surface);
					}
				}
			});
		}
	}

	public void onResume() {
		paused = false;
		requestRender();
	}

	public void onPause() {
		paused = true;
	}

	public void onDestroy() {
		if (glThread != null) {
			glHandler.post(new Runnable() {
				@Override
				public void run() {
					destroyed = true;
					// Quitting only when no surface is left keeps the thread alive for the EGL
					// teardown that onSurfaceTextureDestroyed posts later.
					if (surface == EGL14.EGL_NO_SURFACE) {
						glThread.quitSafely();
					}
				}
			});
		}
	}

	@Override
	public void onSurfaceTextureAvailable(final SurfaceTexture texture, int width, int height) {
		// The size is stored on the calling thread, so getSurfaceWidth and getSurfaceHeight see it
		// before the GL setup runs.
		surfaceWidth = width;
		surfaceHeight = height;
		glHandler.post(new Runnable() {
			@Override
			public void run() {
				display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
				int[] version = new int[2];
				EGL14.eglInitialize(display, version, 0, version, 1);
				// Asks for an 8-bit RGB config with a 16-bit depth buffer usable by ES 2.0; only
				// one match is requested and used.
				int[] spec = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 16,
						EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
				EGLConfig[] configs = new EGLConfig[1];
				int[] count = new int[1];
				EGL14.eglChooseConfig(display, spec, 0, configs, 0, 1, count, 0);
				context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
						new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
				surface = EGL14.eglCreateWindowSurface(display, configs[0], texture, new int[] {EGL14.EGL_NONE}, 0);
				// Making the context current before the callbacks lets onSurfaceCreated create GL
				// objects on this thread.
				EGL14.eglMakeCurrent(display, surface, surface, context);
				renderer.onSurfaceCreated(null, null);
				renderer.onSurfaceChanged(null, surfaceWidth, surfaceHeight);
			}
		});
		requestRender();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture texture, final int width, final int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		glHandler.post(new Runnable() {
			@Override
			public void run() {
				// Only the size callback runs here; the EGL surface is reused as is.
				renderer.onSurfaceChanged(null, width, height);
			}
		});
		requestRender();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
		glHandler.post(new Runnable() {
			@Override
			public void run() {
				renderer.onSurfaceDestroyed(null);
				// The renderer's own cleanup runs first while the context is still current; the
				// context is then released before the surface and context are destroyed.
				EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
				EGL14.eglDestroySurface(display, surface);
				EGL14.eglDestroyContext(display, context);
				surface = EGL14.EGL_NO_SURFACE;
				if (destroyed) {
					glThread.quitSafely();
				}
			}
		});
		// Returning true lets the view release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture texture) {
	}
}
