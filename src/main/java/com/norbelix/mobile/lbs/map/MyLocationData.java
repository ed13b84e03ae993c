/*
 * Plain holder for one location fix: accuracy, heading and coordinates; only classes in this
 * package can construct it.
 */
package com.norbelix.mobile.lbs.map;

/**
 * 我的位置数据
 *
 */

public class MyLocationData {
	public float accuracy;
	/** 设备当前方向角. */
    public float direction;
	public double latitude;
	public double longitude;
	
	MyLocationData(float acc, float dir, double lat, double lon) {
		this.accuracy = acc;
		this.direction = dir;
		this.latitude = lat;
		this.longitude = lon;
	}
}
