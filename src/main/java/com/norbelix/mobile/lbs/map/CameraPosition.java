/*
 * Plain mutable camera state. defaultPosition and instance are shared static objects, so changing
 * a field on either affects every holder of that object.
 */
package com.norbelix.mobile.lbs.map;

/**
 * 地图状态：中心点经纬度和缩放级别。
 */
public class CameraPosition {
	/**
	 * The start state of a map built without options.
	 */
	public static CameraPosition defaultPosition = new CameraPosition();

	/**
	 * Shared instance that MapCtrl.getCameraPosition fills.
	 */
	static CameraPosition instance = new CameraPosition();

	public double targetLat = 39.982246;
	public double targetLng = 116.48953;
	public float zoom = 15;
}
