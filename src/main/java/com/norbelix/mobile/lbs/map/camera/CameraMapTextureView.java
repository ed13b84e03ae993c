/*
 * Shows a camera map drawn by native code inside a GLTextureView, with the same marker, route,
 * location and viewport methods as the surface-view variant. Construction creates the native
 * instance and a renderer. That renderer creates the native GL context when the surface is
 * created, sets the viewport on a size change, draws frames on request and releases the context
 * when the GL surface is destroyed. The native instance itself is freed by whichever of
 * onSurfaceTextureDestroyed and onDestroy comes second, tracked by the surfaceDestroyed and
 * destroyRequested flags.
 */
package com.norbelix.mobile.lbs.map.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.norbelix.mobile.lbs.mapres.MapResLoader;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraMapTextureView extends GLTextureView {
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
    private Handler handler = new Handler();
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
    public CameraMapTextureView(Context context) {
        super(context);
        init(context);
    }
    public CameraMapTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        // Cleared when a new texture arrives, so a later onDestroy leaves the release to the
        // destruction of this texture.
        surfaceDestroyed = false;
    }

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceDestroyed = true;
		super.onSurfaceTextureDestroyed(surface);
        // Frees the native instance here only if onDestroy has already run; otherwise onDestroy
        // frees it later, since surfaceDestroyed is now set.
        if (destroyRequested) {
            release();
        }
		// Returning false tells TextureView not to release the SurfaceTexture itself.
		return false;
	}

    private void init(Context context) {
        if (handle == 0) {
            handle = CameraMapJNI.createInstance();

            // 获取屏幕dpi
            Activity activity = (Activity) context;
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager w = activity.getWindowManager();
            if (w != null) {
                Display display = w.getDefaultDisplay();
                display.getMetrics(dm);
                // Takes the largest of the two physical dpi values and the density bucket, rounded
                // up: xdpi 400.2, ydpi 401 and densityDpi 480 give 480.
                dpi = (int)Math.ceil(Math.max(Math.max(dm.xdpi, dm.ydpi), dm.densityDpi));
                density = dm.density;
                Log.d("QCameraMap", "density:" + density + " dpi:" + dpi);
            }
        }
        final CameraMapTextureView textureView = this;
        destroyRequested = false;
        setRenderer(new GLTextureView.Renderer() {

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // Called from the renderer each time a GL surface is created, so the native
                // context is rebuilt after every texture change, and the listener is notified from
                // there too.
                CameraMapJNI.createContext(handle, density, dpi);
                if (mapLoadListener != null) {
                    mapLoadListener.onMapLoad();
                }
                Log.d("QCameraMap", "createContext");
            }
            
            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                if (handle != 0) {
                    CameraMapJNI.setViewPort(handle,0, 0, width, height);
                    Log.d("QCameraMap", "setViewPort:w=" + width + " h=" + height);
                }
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                if (handle != 0) {
                    // A true result asks for another frame, so an animation keeps rendering until
                    // the native side returns false.
                    if (CameraMapJNI.drawFrame(handle)) {
                        textureView.requestRender();
                    }
                }
            }

            @Override
            public void onSurfaceDestroyed(GL10 gl) {
                // Frees only the native GL context; the native instance is released separately in
                // release.
                if (handle != 0) {
                    CameraMapJNI.releaseContext(handle);
                }
            }
        });
    }

    private void waitOpenGLDestroy() {
        if (handle != 0) {
            glContextReleased = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CameraMapJNI.releaseContext(handle);
                    glContextReleased = true;
                }
            });
            // Wait for the release, giving up after about a second or on interrupt
            int i = 0;
            while (!glContextReleased) {
                try {
                    Thread.sleep(50);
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

    @Override
    public void onDestroy() {
        // Runs the base teardown first, then either releases at once or leaves the release to
        // onSurfaceTextureDestroyed.
        super.onDestroy();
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

    public void addRouteLine(long nativeInstance, String name) {
        if (handle != 0) {
            overlayId = CameraMapJNI.addOverlayRoute(handle, nativeInstance, name);
            requestRender();
        }
    }

    public int addScreenMarker(float sx, float sy, float sw, float sh, float ax, float ay, String filePath, String text, float x, float y, float w, float h) {
        int id = 0;
        if (handle != 0) {
            // sx, sy and ay are divided by density and the other values are passed as given; with
            // density 2, sy 400 becomes 200.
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
            // Position and scale are all divided by density: with density 3, x 300, y 150 and
            // scale 3 become 100, 50 and 1.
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
        // Unlike the marker methods, this requests no new frame.
        if (handle != 0) {
            CameraMapJNI.setViewPort(handle, x, y, w, h);
        }
    }

    public void onLocation(double lng, double lat, float routeAngle, float angle, float spc, long time) {
        if (handle != 0) {
            // The tilt is routeAngle plus 90, capped at 90, and any result of 0 or less becomes 1:
            // routeAngle -45 gives 45, 20 gives 90 and -90 gives 1.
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
            // Targets the route added last, since overlayId holds only the most recent
            // addRouteLine result.
            CameraMapJNI.nativeSetCurSegPos(handle, overlayId, id, lng, lat);
        }
    }

    protected static byte[] toLoadResource(final String resourceZipFileName, final String resourceName, final String extFileName) {
        // All views share one static loader.
        return resLoader.load(resourceZipFileName, resourceName, extFileName);
    }
}
