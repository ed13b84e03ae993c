/*
 * Icon source built by BitmapDescriptorFactory: either an asset path with autoDpi true or a bitmap
 * with autoDpi false, with the other field null. The package-private constructor keeps creation
 * inside this package.
 */
package com.norbelix.mobile.lbs.map;

import android.graphics.Bitmap;

/**
 * 覆盖物图标：资源路径（由地图引擎经 MapResLoader 读取）或位图，二者有其一。
 */
public class BitmapDescriptor {
	private String imagePath;
	private Bitmap bitmap;
	private boolean autoDpi;

	BitmapDescriptor(String imagePath, Bitmap bitmap, boolean autoDpi) {
		this.imagePath = imagePath;
		this.bitmap = bitmap;
		this.autoDpi = autoDpi;
	}

	public String getImagePath() {
		return imagePath;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * True when the engine scales the image by the screen density.
	 */
	public boolean getAutoDpi() {
		return autoDpi;
	}
}
