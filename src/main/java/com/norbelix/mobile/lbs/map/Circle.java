/*
 * Circle overlay whose colours are ARGB ints. Centre and radius start at zero, and this class
 * offers only getters for them.
 */
package com.norbelix.mobile.lbs.map;

/**
 * 圆形覆盖物，半径以米计。
 */
public class Circle extends Overlay {
	private int fillColor = 0x400000FF;
	private int strokeColor = 0xFF0000FF;
	private int strokeWidth = 2;
	private double centerLat;
	private double centerLng;
	private float radius;

	public int getFillColor() {
		return fillColor;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public double getCenterLat() {
		return centerLat;
	}

	public double getCenterLng() {
		return centerLng;
	}

	public float getRadius() {
		return radius;
	}
}
