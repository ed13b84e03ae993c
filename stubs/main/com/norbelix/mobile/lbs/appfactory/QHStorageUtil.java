package com.norbelix.mobile.lbs.appfactory;

import android.content.Context;

/**
 * Stand-in for the map SDK's storage helper (outside code, not in the sources). Plain: no copy of
 * the native libraries is kept apart (empty lib path); the map cache and custom data live in the
 * app's own cache and files folders.
 */
public class QHStorageUtil {

	public static String getLibPath() {
		return "";
	}

	public static String getCachePath(Context context) {
		return context.getCacheDir().getAbsolutePath();
	}

	public static String getStoragePath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}
}
