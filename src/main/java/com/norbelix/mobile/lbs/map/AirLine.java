/*
 * Line overlay through points held in two arrays indexed alike. color is an ARGB int, and width
 * defaults to 10.
 */
package com.norbelix.mobile.lbs.map;

/**
 * 飞线覆盖物，经过 posLng、posLat 各点。
 */
public class AirLine extends Overlay {
	private int color = 0xFF000000;
	private int width = 10;
	private double[] posLng;
	private double[] posLat;

	public int getColor() {
		return color;
	}

	public int getWidth() {
		return width;
	}

	public double[] getPosLng() {
		return posLng;
	}

	public double[] getPosLat() {
		return posLat;
	}
}
