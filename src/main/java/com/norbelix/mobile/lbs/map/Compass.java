/*
 * Mutable compass control with an optional image. Its constructor moves it to the WidgetZIndex
 * layer inherited from Overlay instead of the zIndex Overlay starts with.
 */
package com.norbelix.mobile.lbs.map;

/**
 * 指南针控件，位于屏幕 x、y 像素处。
 */
public class Compass extends Overlay {
	private int x;
	private int y;
	private BitmapDescriptor image;

	public Compass() {
		zIndex = WidgetZIndex;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public BitmapDescriptor getImage() {
		return image;
	}

	public void setImage(BitmapDescriptor image) {
		this.image = image;
	}
}
