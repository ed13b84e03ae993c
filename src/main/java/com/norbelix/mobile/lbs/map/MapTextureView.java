/*
 * Hosts a native map instance in a GL texture view. initMap builds the MapCtrl, the renderer and
 * the native instance; the texture callbacks then drive viewport updates, the map-loaded
 * notification and the deferred native release. Touch events are packed into pointer id and
 * position arrays and sent to the native side with a phase code. The surfaceReady and
 * destroyPending flags decide whether onDestroy frees the native instance at once or
 * onSurfaceTextureDestroyed frees it later, and releaseNative frees it at most once.
 */
package com.norbelix.mobile.lbs.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.MotionEvent;

import com.norbelix.mobile.lbs.appfactory.QHAppFactory;
import com.norbelix.mobile.lbs.map.camera.GLTextureView;

final class MapTextureView extends GLTextureView {
	/**
	 * Native map handle; 0 means none exists, which makes onTouchEvent ignore input and tells
	 * initMap and releaseNative whether a create or a release is needed.
	 */
	public long nativeInstance = 0;
	private long nativeContext = 0;
	private MapCtrl mapCtrl;
	private float density = 0;
	private int dpi = 0;
	private MapTextureRenderer renderer = null;
	MapCtrl.OnMapTouchListener touchListener = null;
	private boolean destroyPending = false;
	/**
	 * False only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed; initMap sets it
	 * true.
	 */
	private boolean surfaceReady = false;
	MapCtrl.OnMapLoadedListener loadedListener = null;

	
	public final void setFrameListener(VideoListRequest.MapDrawFrameHelper helper) {
      // The renderer is created in initMap, so calling this earlier throws NullPointerException.
      this.renderer.frameListener = helper;
   }

	public MapTextureView(Context context) {
		super(context);
		this.setBackgroundColor(0xFFF7F3EF);
		this.setOpaque(true);
	}

	public final MapCtrl getMapCtrl() {
		return this.mapCtrl;
	}

	private void releaseNative() {
		if(nativeInstance != 0) {
		    // Zeroes both copies of the handle before the native release, so a repeat call finds 0
		    // and skips, and MapCtrl no longer holds the freed handle.
		    long instance = nativeInstance;
			nativeInstance = 0;
			mapCtrl.nativeHandle = 0;
			MapJNI.nativeReleaseInstance(nativeContext, instance);
			if (QHAppFactory.debug) {
				Log.d("GLTextureView", "released");
			}
		}
	}

	@Override
	public final void onSurfaceTextureSizeChanged(SurfaceTexture surface,int width, int height) {
		super.onSurfaceTextureSizeChanged(surface, width, height);
		// Relies on initMap having already created mapCtrl.
		this.mapCtrl.updateViewport();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// While a texture is live, the native release waits for onSurfaceTextureDestroyed, which
		// checks destroyPending.
		if(this.surfaceReady) {
			this.releaseNative();
		} else {
			this.destroyPending = true;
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

	public final long initMap(long nativeContext, float density, int dpi, MapOptions d, boolean isHD, String path) {

		if(QHAppFactory.debug) {
			Log.d("GLTextureView","map init");
		}

		this.nativeContext = nativeContext;
		mapCtrl = new MapCtrl(this);
		float lng;
		float lat;
		float zoom;
		// With no options or no camera position, falls back to a fixed longitude and latitude with
		// zoom 15.
		if(d != null && d.cameraPosition != null) {
			lng = (float) d.cameraPosition.targetLng;
			lat = (float) d.cameraPosition.targetLat;
			zoom = d.cameraPosition.zoom;
		} else {
			lng = 116.48953f;
			lat = 39.982246f;
			zoom = 15.0f;
		}

		this.mapCtrl.myLocationData.longitude = lng;
		this.mapCtrl.myLocationData.latitude = lat;
		
		this.density = density;
		this.dpi = dpi;
		
		this.renderer = new MapTextureRenderer(this);
		this.setRenderer(this.renderer);
		
		// An existing native instance is kept, so a second initMap reuses the handle rather than
		// creating another.
		if(this.nativeInstance == 0) {
			this.nativeInstance = MapJNI.nativeCreateInstance(nativeContext, this.mapCtrl, this.density, this.dpi, lng, lat, zoom, isHD, path);
			this.mapCtrl.nativeHandle = this.nativeInstance;
		}

		this.destroyPending = false;
		this.surfaceReady = true;
		
		return nativeInstance;
	}


	@Override
	public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		if (QHAppFactory.debug) {
			Log.d("GLTextureView", "onSurfaceTextureAvailable");
		}

		super.onSurfaceTextureAvailable(surface, width, height);
		this.surfaceReady = false;
		if (this.loadedListener != null) {
			this.loadedListener.onMapLoaded();
		}

	}

	@Override
	public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (QHAppFactory.debug) {
			Log.d("GLTextureView", "onSurfaceTextureDestroyed");
		}

		this.surfaceReady = true;
		super.onSurfaceTextureDestroyed(surface);
		if (this.destroyPending) {
			this.releaseNative();
		}

		// Returning false tells TextureView not to release the SurfaceTexture itself.
		return false;
	}




	@Override
	@SuppressLint("ClickableViewAccessibility")
	public final boolean onTouchEvent(MotionEvent event) {

		try {

			super.onTouchEvent(event);

			// Without a native instance the event is left unconsumed.
			if (nativeInstance == 0) {
				return false;
			} else {
				int p_cnt = event.getPointerCount();
				if (p_cnt <= 0) {
					return false;
				} else {
					int[] pointerId = new int[p_cnt];
					float[] posX = new float[p_cnt];
					float[] posY = new float[p_cnt];

					int i;
					for (i = 0; i < p_cnt; ++i) {
						pointerId[i] = event.getPointerId(i);
						// Each coordinate is shifted by half a pixel before it is sent.
						posX[i] = event.getX(i) + 0.5F;
						posY[i] = event.getY(i) + 0.5F;
					}

					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN: // ACTION_DOWN
						// DOWN and UP send a count of 1, so only the first pointer's entry is
						// read. Phase codes are 0 for down, 1 for move and 2 for up or cancel.
						MapJNI.nativeOnTouch(nativeInstance, 1, pointerId, posX, posY, 0);
						break;
					case MotionEvent.ACTION_UP: // ACTION_UP
						MapJNI.nativeOnTouch(nativeInstance, 1, pointerId, posX, posY, 2);
						break;
					case MotionEvent.ACTION_POINTER_DOWN: // POINTER_DOWN
						MapJNI.nativeOnTouch(nativeInstance, p_cnt, pointerId, posX, posY, 0);
						break;
					case MotionEvent.ACTION_POINTER_UP: // ACTION_POINTER_UP
						// With a single remaining pointer nothing is sent here; that lift arrives
						// as ACTION_UP.
						if (p_cnt > 1) {

							// The lifted pointer's slot is filled with a neighbour's, and the id
							// array carries the pointer ids at those indices. With three pointers
							// and index 1 lifted, the ids at indices 0, 0, 2 are sent.
							for (i = 0; i < p_cnt; ++i) {
								int actionIndex = event.getActionIndex();
								int index = i;
								if (i == actionIndex) {
									if (i > 0) {
										index = i - 1;
									} else {
										index = i + 1;
									}
								}

								pointerId[i] = event.getPointerId(index);
								posX[i] = event.getX(index) + 0.5F;
								posY[i] = event.getY(index) + 0.5F;
							}

							MapJNI.nativeOnTouch(nativeInstance, p_cnt, pointerId, posX, posY, 2);
						}
						break;
					case MotionEvent.ACTION_MOVE: // ACTION_MOVE
						MapJNI.nativeOnTouch(nativeInstance, p_cnt, pointerId, posX, posY, 1);
						break;
					case MotionEvent.ACTION_CANCEL: // ACTION_CANCEL
						MapJNI.nativeOnTouch(nativeInstance, p_cnt, pointerId, posX, posY, 2);
					}

					// The listener sees the event only after the native side has received it.
					if (this.touchListener != null) {
						this.touchListener.onTouch(event);
					}

					return true;
				}
			}
		}catch (Exception e){
			// Errors are printed and swallowed, and the event still counts as consumed.
			e.printStackTrace();
		}

		return true;
	}

}
