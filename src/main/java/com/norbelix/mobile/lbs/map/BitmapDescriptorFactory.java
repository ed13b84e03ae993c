/*
 * Static factories for BitmapDescriptor. An asset path is only stored here and is neither checked
 * nor opened, so a wrong path is not detected at this point.
 */
package com.norbelix.mobile.lbs.map;

import android.graphics.Bitmap;

/**
 * 创建覆盖物图标。
 */
public class BitmapDescriptorFactory {

	/**
	 * An image of the assets, named by its path there; the engine loads it when it draws.
	 */
	public static BitmapDescriptor fromAsset(String assetPath) {
		return new BitmapDescriptor(assetPath, null, true);
	}

	/**
	 * A bitmap drawn at its own size.
	 */
	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new BitmapDescriptor(null, bitmap, false);
	}
}
