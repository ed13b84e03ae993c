/*
 * Hosts one GL-backed map view inside a FrameLayout and relays lifecycle calls to it. init chooses
 * a MapTextureView or a MapSurfaceView, measures screen density, builds camera options when none
 * came through the constructor, starts the map on the child, adds it as a child view and links the
 * child's controller back to this container. After init, exactly one of textureMap and surfaceMap
 * is non-null. onResume, onPause and onDestroy forward to that child and switch the native mode
 * through MapJNI. getMap and the lifecycle methods need init to have run first.
 */
package com.norbelix.mobile.lbs.map;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.norbelix.mobile.lbs.appfactory.QHAppFactory;

public class MapView extends FrameLayout{
	/**
	 * Read only inside init; setTextureView can change it only while neither child view exists.
	 */
	private boolean useTextureView = true;
	private MapTextureView textureMap = null;
	private MapSurfaceView surfaceMap = null;
	private boolean serviceEnabled = true;
	
	
	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private MapOptions options;
	
	public MapView(Context context, MapOptions options) {
		super(context);
		
		this.options = options;
	}
	
	public long init(Context context){
		// Uses fixed default coordinates, zoom level 15, the current serviceEnabled flag and an
		// empty initial city.
		return init(context,116.48953247070312, 39.98224639892578, 15.0f);
	}
	public long init(Context context,double targetLng,double targetLat,float level){
		long app = 0;
		// If the factory throws, the stack trace is printed and app stays 0, which is passed to
		// initMap as it is.
		try {
			app = QHAppFactory.getSingletonInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return init(context, app, targetLng, targetLat, level, serviceEnabled, "");
	}
	
	public long init(Context context,double targetLng,double targetLat,float level,boolean enableService,String initCity) {
		long app = 0;
		try {
			app = QHAppFactory.getSingletonInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return init(context, app, targetLng, targetLat, level, enableService, initCity);
	}
	private long init(Context context, long app,double targetLng,double targetLat,float level,boolean enableService,String initCity) {
		if (useTextureView) {
			textureMap = new MapTextureView(context);
		} else {
			surfaceMap = new MapSurfaceView(context);
		}
		// Fallback density and dpi, kept only when no WindowManager is available.
		float scalefactor = (float) 2;
		int dpi = 326;
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			wm.getDefaultDisplay().getMetrics(dm);
			// dpi becomes the largest of the rounded-up x, y and bucket densities; e.g. xdpi
			// 403.4, ydpi 404.0 and densityDpi 420 give 404, 404 and 420, so 420.
			int wpi = (int) Math.ceil(dm.xdpi);
			int hpi = (int) Math.ceil(dm.ydpi);
			int dpi2 = (int) Math.ceil(dm.densityDpi);
			int maxdpi = Math.max(Math.max(wpi, hpi), dpi2);
			scalefactor = dm.density;
			dpi = maxdpi;

			if(QHAppFactory.debug)
			{
				Log.d("mapView", "xdpi" + dm.xdpi + ",ydpi"+ dm.ydpi + ",densityDpi" + dm.densityDpi +",density" + dm.density);
			}
		}

		// 地图初始状态
		if (this.options == null) {
			// Built only when no options came through the constructor; the target and level passed
			// to init are written into its camera position.
			this.options = new MapOptions();
			this.options.cameraPosition = CameraPosition.defaultPosition;
			this.options.cameraPosition.targetLat = targetLat;
			this.options.cameraPosition.targetLng = targetLng;
			this.options.cameraPosition.zoom = level;
		}


		if (textureMap != null) {
			textureMap.initMap(app, scalefactor, dpi, this.options, enableService, initCity);
			addView(textureMap);
			// Gives the child's map controller a back reference to this container.
			textureMap.getMapCtrl().mapContainer = this;
		} else {
			surfaceMap.initMap(app, scalefactor, dpi, this.options, enableService, initCity);
			addView(surfaceMap);
			surfaceMap.getMapCtrl().mapContainer = this;
		}
		
		setBackgroundColor(0xFFF7F3EF);
		setAlpha(1f);
		// Returns 0 on every path.
		return 0;
	}
	
	public void setTestService(boolean enable){
		// Stored inverted: passing true turns off the service flag that the shorter init overloads
		// pass to initMap.
		this.serviceEnabled = !enable;
	}

	public void setTextureView(boolean enable) {
		// must be called before init
		if(textureMap == null && surfaceMap == null)
			this.useTextureView = enable;
	}
	
	public MapCtrl getMap() {
		if (textureMap != null)
			return textureMap.getMapCtrl();
		return surfaceMap.getMapCtrl();
	}

	/** 恢复地图 */
	public final void onResume() {
		
		if(QHAppFactory.debug)
			Log.d("mapView", "onResume");
		// The controller's paused flag is updated before the child resumes; onPause sets it before
		// the child pauses.
		getMap().paused = false;
		
		if (textureMap != null) {
			textureMap.onResume();

			// Navigation mode is reapplied from the controller's state on each resume, and then
			// mode 0 is set; onPause sets mode 1.
			if(getMap().isNavigateState())
			{
				MapJNI.setNaviMode(textureMap.nativeInstance, true);
			}
			else
			{
				MapJNI.setNaviMode(textureMap.nativeInstance, false);
			}
			MapJNI.changeMode(textureMap.nativeInstance, 0);
		}
		else {
			surfaceMap.onResume();

			if(getMap().isNavigateState())
			{
				MapJNI.setNaviMode(surfaceMap.nativeHandle, true);
			}
			else
			{
				MapJNI.setNaviMode(surfaceMap.nativeHandle, false);
			}
			MapJNI.changeMode(surfaceMap.nativeHandle, 0);
		}

	}

	/** 停止地图 */
	public final void onPause() {

		if(QHAppFactory.debug)
			Log.d("mapView", "onPause");
		
		getMap().paused = true;
		
		if (textureMap != null) {
			textureMap.onPause();
			MapJNI.changeMode(textureMap.nativeInstance, 1);
		}
		else {
			surfaceMap.onPause();
			MapJNI.changeMode(surfaceMap.nativeHandle, 1);
		}
	}

	public final void onDestroy() {

		if(QHAppFactory.debug)
			Log.d("mapView", "onDestroy");

		// The texture child gets onDestroy and the surface child gets release; neither field is
		// cleared, so getMap still returns the controller afterwards.
		if (textureMap != null) {
			textureMap.onDestroy();
		}
		else {
			surfaceMap.release();
		}
	}
}
