/*
 * Projects a coordinate to a view pixel. Both the point and the camera target map to Mercator
 * world units from 0 to 1. Their difference is multiplied by 256·2^zoom and added to the view
 * centre. Example: at zoom 0, a point 90° east of the target lands 64 px right of centre.
 */
package com.norbelix.mobile.lbs.map;

import android.graphics.Point;
import android.view.View;

import com.norbelix.mobile.lbs.model.LatLng;

/**
 * 经纬度与屏幕坐标的转换（墨卡托投影，缩放级别 z 时全球宽 256 * 2^z 像素，地图中心在视图中心）。
 */
public class Projection {
	private MapCtrl mapCtrl;

	Projection(MapCtrl mapCtrl) {
		this.mapCtrl = mapCtrl;
	}

	public Point toScreenLocation(LatLng position) {
		CameraPosition camera = mapCtrl.getCameraPosition();
		View view = mapCtrl.getSurfaceView();
		double size = 256 * Math.pow(2, camera.zoom);
		double x = (worldX(position.longitude) - worldX(camera.targetLng)) * size;
		double y = (worldY(position.latitude) - worldY(camera.targetLat)) * size;
		return new Point((int) Math.round(view.getWidth() / 2.0 + x), (int) Math.round(view.getHeight() / 2.0 + y));
	}

	private static double worldX(double lng) {
		return (lng + 180) / 360;
	}

	private static double worldY(double lat) {
		double sin = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
