package com.norbelix.mobile.lbs.map;

import android.graphics.Bitmap;

import com.norbelix.mobile.lbs.model.LatLng;
import com.norbelix.mobile.lbs.model.LatLngBounds;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the map engine's native renderer (outside code, a native library not in the
 * sources; GUIDE §4). Plain: each instance keeps what it is given (camera, view port, camera
 * offset, scale limits, settings and every overlay's position) and answers from it; camera moves
 * end at once and are told to the MapCtrl as the engine tells them. It draws nothing, loads no map
 * data, reads no gestures and takes no snapshots.
 */
final class MapJNI {

	private static final class Instance {
		MapCtrl ctrl;
		double lng;
		double lat;
		float zoom;
		float rotation;
		float pitch = MapCtrl.Pitch2D;
		int width;
		int height;
		float offsetX = 0.5f;
		float offsetY = 0.5f;
		int minLevel = MapCtrl.MinScaleLevel;
		int maxLevel = MapCtrl.MaxScaleLevel;
		int nextId = 1;
		/** Overlay id to its points, longitude and latitude in turn. */
		final Map<Integer, double[]> overlays = new HashMap<Integer, double[]>();
	}

	private static final Map<Long, Instance> instances = new ConcurrentHashMap<Long, Instance>();
	private static long nextHandle = 1;

	private MapJNI() {
	}

	static synchronized long nativeCreateInstance(long appContext, MapCtrl ctrl, float density, int dpi, float lng, float lat,
			float level, boolean enableService, String initCity) {
		Instance ins = new Instance();
		ins.ctrl = ctrl;
		ins.lng = lng;
		ins.lat = lat;
		ins.zoom = level;
		long handle = nextHandle++;
		instances.put(handle, ins);
		return handle;
	}

	static void nativeReleaseInstance(long appContext, long handle) {
		instances.remove(handle);
	}

	private static Instance get(long handle) {
		return instances.get(handle);
	}

	// ---- camera

	/** Tells the MapCtrl that the camera moved and the move is over. */
	private static void moved(Instance ins, int action) {
		ins.ctrl.onCameraChanged();
		ins.ctrl.onCameraChangeFinish(action);
		ins.ctrl.onMapDirty();
	}

	/** Moves the centre; offsetX/offsetY (other than -1) anchor the point there instead of the centre, which this stand-in does not place. */
	static void moveTo(long handle, double lng, double lat, int animationTime, int unused, int offsetX, int offsetY) {
		Instance ins = get(handle);
		if (ins != null) {
			ins.lng = lng;
			ins.lat = lat;
			moved(ins, MapCtrl.OnCameraChangeListener.QACTION_MAP_ANY_LOCATETO);
		}
	}

	/** Centres the box given as west, north, east, south and takes the largest level at which it fits the view port. */
	static void moveToBound(long handle, double west, double north, double east, double south, int animationTime) {
		Instance ins = get(handle);
		if (ins == null) {
			return;
		}
		ins.lng = (west + east) / 2;
		ins.lat = (worldLat(worldY(north) / 2 + worldY(south) / 2));
		double dx = Math.abs(east - west) / 360;
		double dy = Math.abs(worldY(south) - worldY(north));
		int[] size = viewSize(ins);
		double fit = Math.min(size[0] / Math.max(dx * 256, 1e-12), size[1] / Math.max(dy * 256, 1e-12));
		ins.zoom = clamp(ins, (float) (Math.log(fit) / Math.log(2)));
		moved(ins, MapCtrl.OnCameraChangeListener.QACTION_MAP_BOUNDTO);
	}

	static void offset(long handle, int x, int y) {
		Instance ins = get(handle);
		if (ins != null) {
			double size = 256 * Math.pow(2, ins.zoom);
			ins.lng += x / size * 360;
			ins.lat = worldLat(worldY(ins.lat) + y / size);
			moved(ins, MapCtrl.OnCameraChangeListener.QACTION_MAP_GESTURE_FLING);
		}
	}

	static void scaleTo(long handle, float level, int animationTime, int duration) {
		Instance ins = get(handle);
		if (ins != null) {
			ins.zoom = clamp(ins, level);
			moved(ins, MapCtrl.OnCameraChangeListener.QACTION_MAP_QUEUE_ACTION);
		}
	}

	static void nativeZoomIn(long handle) {
		Instance ins = get(handle);
		if (ins != null) {
			scaleTo(handle, ins.zoom + 1, 0, 0);
		}
	}

	static void nativeZoomOut(long handle) {
		Instance ins = get(handle);
		if (ins != null) {
			scaleTo(handle, ins.zoom - 1, 0, 0);
		}
	}

	static void rotateTo(long handle, int pivotX, int pivotY, float rotation, int animationTime) {
		rotateToCamera(handle, rotation, animationTime, false);
	}

	static void rotateToCamera(long handle, float rotation, int animationTime, boolean queue) {
		Instance ins = get(handle);
		if (ins != null) {
			ins.rotation = rotation;
			moved(ins, MapCtrl.OnCameraChangeListener.QACTION_MAP_ROTATETO);
		}
	}

	static void pitchTo(long handle, float pitch, int animationTime) {
		Instance ins = get(handle);
		if (ins != null) {
			ins.pitch = pitch;
			moved(ins, MapCtrl.OnCameraChangeListener.QACTION_MAP_PITCHTO);
		}
	}

	static void setMapScaleLimit(long handle, int startLevel, int endLevel) {
		Instance ins = get(handle);
		if (ins != null) {
			ins.minLevel = startLevel;
			ins.maxLevel = endLevel;
			ins.zoom = clamp(ins, ins.zoom);
		}
	}

	static void setCameraOffset(long handle, float x, float y, int animationTime) {
		Instance ins = get(handle);
		if (ins != null) {
			ins.offsetX = x;
			ins.offsetY = y;
		}
	}

	static void getCameraOffset(long handle, MapRectPoint.MapCameraOffset offset) {
		Instance ins = get(handle);
		if (ins != null) {
			offset.offsetX = ins.offsetX;
			offset.offsetY = ins.offsetY;
		}
	}

	static void getCameraPosition(long handle, CameraPosition position) {
		Instance ins = get(handle);
		if (ins != null) {
			position.targetLng = ins.lng;
			position.targetLat = ins.lat;
			position.zoom = ins.zoom;
		}
	}

	/** The longitude and latitude range that the view port shows, north up. */
	static void getCameraMapRect(long handle, MapRectPoint rect) {
		Instance ins = get(handle);
		if (ins != null) {
			int[] size = viewSize(ins);
			double world = 256 * Math.pow(2, ins.zoom);
			double halfX = size[0] / world / 2;
			double halfY = size[1] / world / 2;
			rect.minLon = ins.lng - halfX * 360;
			rect.maxLon = ins.lng + halfX * 360;
			rect.minLat = worldLat(worldY(ins.lat) + halfY);
			rect.maxLat = worldLat(worldY(ins.lat) - halfY);
		}
	}

	static boolean isPtInScreen(long handle, double lng, double lat) {
		MapRectPoint rect = new MapRectPoint();
		getCameraMapRect(handle, rect);
		return lng >= rect.minLon && lng <= rect.maxLon && lat >= rect.minLat && lat <= rect.maxLat;
	}

	static boolean isPtInFrustum(long handle, double lng, double lat) {
		return isPtInScreen(handle, lng, lat);
	}

	/** Great-circle distance in metres. */
	static double getDistance(double lng0, double lat0, double lng1, double lat1) {
		double dLat = Math.toRadians(lat1 - lat0);
		double dLng = Math.toRadians(lng1 - lng0);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat0)) * Math.cos(Math.toRadians(lat1)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6378137 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private static float clamp(Instance ins, float level) {
		return Math.max(ins.minLevel, Math.min(ins.maxLevel, level));
	}

	/** The view port, or the map view's size before the renderer has set one. */
	private static int[] viewSize(Instance ins) {
		if (ins.width > 0 && ins.height > 0) {
			return new int[] {ins.width, ins.height};
		}
		android.view.View view = ins.ctrl.getSurfaceView();
		return new int[] {Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1)};
	}

	/** Mercator y of a latitude, 0 at the north edge of the world and 1 at the south. */
	private static double worldY(double lat) {
		double sin = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static double worldLat(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}

	// ---- overlays: each add or update keeps the overlay's points under its id (0 adds a new one)

	private static int keep(long handle, int id, double... points) {
		Instance ins = get(handle);
		if (ins == null) {
			return 0;
		}
		synchronized (ins.overlays) {
			if (id == 0 || !ins.overlays.containsKey(id)) {
				id = ins.nextId++;
			}
			ins.overlays.put(id, points);
		}
		ins.ctrl.onMapDirty();
		return id;
	}

	private static double[] pairs(float[] points) {
		double[] out = new double[points == null ? 0 : points.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = points[i];
		}
		return out;
	}

	static LatLngBounds getOverlayBound(long handle, int overlayID) {
		Instance ins = get(handle);
		double[] points = null;
		if (ins != null) {
			synchronized (ins.overlays) {
				points = ins.overlays.get(overlayID);
			}
		}
		if (points == null || points.length < 2) {
			return null;
		}
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (int i = 0; i + 1 < points.length; i += 2) {
			builder.include(LatLng.make(points[i + 1], points[i]));
		}
		return builder.build();
	}

	static boolean removeOverlay(long handle, int overlayID) {
		Instance ins = get(handle);
		if (ins == null) {
			return false;
		}
		synchronized (ins.overlays) {
			return ins.overlays.remove(overlayID) != null;
		}
	}

	static int updateMarker(long handle, int id, boolean visible, int minLevel, int maxLevel, int zIndex, boolean dirty,
			double lng, double lat, String imagePath, float anchorX, float anchorY, MarkerLevelScale levelScale, String title,
			boolean collision, int touchSize, double weight, boolean showImage) {
		return keep(handle, id, lng, lat);
	}

	static int updateMarkerBitmap(long handle, int id, boolean visible, int minLevel, int maxLevel, int zIndex, boolean dirty,
			double lng, double lat, String imagePath, Bitmap bitmap, boolean iconChanged, boolean autoDpi, float anchorX,
			float anchorY, MarkerLevelScale levelScale, String title, boolean collision, int touchSize, double weight,
			boolean showImage) {
		return keep(handle, id, lng, lat);
	}

	static void updateMarkerText(long handle, int id, float anchorX, float anchorY, int r, int g, int b, int a, int fontSize,
			int r2, int g2, int b2, int a2, int labelMode, int labelWeight) {
	}

	static int updateMylocation(long handle, int id, boolean visible, double lng, double lat, float accuracy, float azimuth,
			int compassMode, String northImage, String carImage, boolean enableDirection, boolean showArrow, boolean showNorth,
			boolean showAccuracy) {
		return keep(handle, id, lng, lat);
	}

	static int updateMylocationBitmap(long handle, int id, Bitmap northImage, boolean northAutoDpi, Bitmap carImage,
			boolean carAutoDpi) {
		return id;
	}

	static int updateMylocationPosition(long handle, int id, double lng, double lat, float accuracy, float azimuth,
			int compassMode, boolean showNorth, boolean showAccuracy, float direction, boolean enableDirection, boolean showArc,
			float radius) {
		return id == 0 ? 0 : keep(handle, id, lng, lat);
	}

	static int updateMylocationGuideLine(long handle, int id, boolean active, double lng, double lat) {
		return id;
	}

	static int updatePolyline(long handle, int id, boolean visible, int zIndex, float[] points, int r, int g, int b, int a,
			int width, boolean autoWidth, boolean showArrow, boolean dashLine, float dashLen, float gapLen) {
		return keep(handle, id, pairs(points));
	}

	static int updatePolygon(long handle, int id, boolean visible, int zIndex, float[] points, int r, int g, int b, int a,
			int r2, int g2, int b2, int a2, int strokeWidth) {
		return keep(handle, id, pairs(points));
	}

	static int updateCircle(long handle, int id, boolean visible, int zIndex, double lng, double lat, float radius, int r,
			int g, int b, int a, int r2, int g2, int b2, int a2, int strokeWidth) {
		return keep(handle, id, lng, lat);
	}

	static int updateAirLine(long handle, int id, boolean visible, int zIndex, double[] lng, double[] lat, int r, int g,
			int b, int a, int width) {
		double[] points = new double[lng == null ? 0 : lng.length * 2];
		for (int i = 0; i < points.length / 2; i++) {
			points[2 * i] = lng[i];
			points[2 * i + 1] = lat[i];
		}
		return keep(handle, id, points);
	}

	static int updateRticLine(long handle, int id, boolean visible, int minLevel, int zIndex, float[] points, int[] colors,
			float width, boolean autoWidth, boolean shapesChanged) {
		return keep(handle, id, pairs(points));
	}

	static int updateRoadSign(long handle, int id, boolean visible, int zIndex, double x, double y, String text) {
		return keep(handle, id, x, y);
	}

	/** Screen widgets: kept, with no map position. */
	static int updateScaleRuler(long handle, int id, boolean visible, int zIndex, int x, int y, int r, int g, int b, int a,
			int fontSize, String imageName, Bitmap bitmap, boolean autoDpi, float rotation, boolean visible2) {
		return keep(handle, id);
	}

	static int updateCompass(long handle, int id, boolean visible, int zIndex, int x, int y, int r, int g, int b, int a,
			int fontSize, String imageName, Bitmap bitmap, boolean autoDpi) {
		return keep(handle, id);
	}

	/** A route drawn from the route service's data, which no stand-in serves: kept without points. */
	static int nativeAddOverlayRoute(long handle, long sender, String routeID) {
		return keep(handle, 0);
	}

	static void nativeUpdateOverlayRoute(long handle, int id, boolean visible, boolean active, int curSegPos, double lng,
			double lat, boolean showGuideArrow, boolean showLabel) {
	}

	static void nativeUpdateOverlayRouteGuideLine(long handle, int id, boolean show, double lng1, double lat1, double lng2,
			double lat2) {
	}

	static void setLineStyle(long handle, int id, int type, int width, int r, int g, int b, int a) {
	}

	static void setHighLightLineStyle(long handle, int id, int type, int width, int r, int g, int b, int a, int width2,
			int r2, int g2, int b2, int a2, int width3, int r3, int g3, int b3, int a3) {
	}

	static void getRoadSignSegment(long handle, int id, RoadSign.RoadSignSegment segment) {
	}

	static void setMarkerAnimatTo(long handle, int id, double lat, double lng, long during, boolean linear) {
		Instance ins = get(handle);
		if (ins != null && ins.overlays.containsKey(id)) {
			keep(handle, id, lng, lat);
		}
	}

	static void startMarkerAnimate(long handle, int id, boolean start, int actionType, int during) {
	}

	static void stopMarkerAnimate(long handle, int id, int unused) {
	}

	// ---- view, GL context and settings: no renderer, nothing to draw

	static void nativeSetViewport(long handle, int x, int y, int width, int height) {
		Instance ins = get(handle);
		if (ins != null) {
			ins.width = width;
			ins.height = height;
		}
	}

	static void initContext(long handle) {
	}

	static void releaseContext(long handle) {
	}

	static void nativeRenderFrame(long handle) {
	}

	static void nativeOnTouch(long handle, int count, int[] ids, float[] xs, float[] ys, int phase) {
	}

	static void changeMode(long handle, int mode) {
	}

	static void setNaviMode(long handle, boolean navigate) {
	}

	static void setCompassMode(long handle, int mode) {
	}

	static void changeStyle(long handle, String mapType, String mode) {
	}

	static byte[] getStyleImage(long handle, int id, int type) {
		return null;
	}

	static void setCustomMap(long handle, String customMap) {
	}

	static void clearMapCache(long handle) {
	}

	static void nativeBind(long handle, long other) {
	}

	static void nativeUnbind(long handle, long other) {
	}

	static void setBuildingsEnabled(long handle, boolean enabled) {
	}

	static void setTrafficStateEnabled(long handle, boolean enabled) {
	}

	static void setTrafficEventEnabled(long handle, boolean enabled) {
	}

	static void setScrollGesturesEnabled(long handle, boolean enabled) {
	}

	static void setOverlookingGesturesEnabled(long handle, boolean enabled) {
	}

	static void setRotateGesturesEnabled(long handle, boolean enabled) {
	}

	static void setZoomGesturesEnabled(long handle, boolean enabled) {
	}

	static void setZoomCenterEnabled(long handle, boolean enabled) {
	}

	static void setSkyHeight(long handle, int height) {
	}

	static void setCopyRight(long handle, boolean show, int x, int y, int align, String text) {
	}

	static void setLogo(long handle, boolean show, int x, int y, Bitmap logo) {
	}

	static void takeSnapshot(long handle) {
	}

	static void takeRectSnapshot(long handle, int width, int height, int rotate, int time) {
	}

	static void takeBundSnapshot(long handle, double minLat, double maxLon, double maxLat, double minLon, int time) {
	}

	static void cancelRectSnapshot(long handle) {
	}
}
