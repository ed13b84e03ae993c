/*
 * Static, unsynchronized fields shared by all callers; both are 0.0 until first assigned.
 */
package com.norbelix.mobile.lbs.map.location;

/**
 * 地图定位相关的传感器状态：最近一次定位的经纬度。
 */
public class LightSensorManager {
	public static double lastLat;
	public static double lastLng;
}
