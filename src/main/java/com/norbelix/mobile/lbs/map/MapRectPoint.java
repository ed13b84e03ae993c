/*
 * Mutable longitude and latitude bounding box with public fields, plus a nested holder for two
 * float camera offsets.
 */
package com.norbelix.mobile.lbs.map;

public final class MapRectPoint {

	public double minLon;
	public double minLat;

	public double maxLon;
	public double maxLat;

	static MapRectPoint instance;

	static {
		instance = new MapRectPoint();
	}

	public static class MapCameraOffset {
		public float offsetX;
		public float offsetY;
	}

}
