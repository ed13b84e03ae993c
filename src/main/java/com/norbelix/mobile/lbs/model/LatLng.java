/*
 * Mutable public pair with no range checks; make is a static shorthand for the constructor.
 */
package com.norbelix.mobile.lbs.model;

/**
 * 经纬度坐标，纬度在前。
 */
public class LatLng {
	public double latitude;
	public double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public static LatLng make(double latitude, double longitude) {
		return new LatLng(latitude, longitude);
	}
}
