/*
 * Plain public-field holder; view and position stay null until the caller sets them.
 */
package com.norbelix.mobile.lbs.map;

import android.view.View;

import com.norbelix.mobile.lbs.model.LatLng;

/**
 * 显示在地图某一点上的视图，左上角偏移 offsetX、offsetY 像素。
 */
public class InfoWindow {
	public View view;
	public LatLng position;
	public int offsetX;
	public int offsetY;
}
