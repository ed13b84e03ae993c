/*
 * Holds only the starting camera, which is null until set.
 */
package com.norbelix.mobile.lbs.map;

/**
 * 地图初始选项。
 */
public class MapOptions {
	public CameraPosition cameraPosition;
}
