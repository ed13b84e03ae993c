/*
 * Declares the native entry points of the camera map and loads the native library when the class
 * initialises. createInstance returns the handle that the other methods take first. The views call
 * createContext and releaseContext from renderer or GL-thread code, and call drawFrame once per
 * frame.
 */
package com.norbelix.mobile.lbs.map.camera;

import com.norbelix.mobile.lbs.appfactory.QHAppFactory;

public class CameraMapJNI {

	static {
		QHAppFactory.loadLibrary("qhappmap");
	}
	
	static native long createInstance();
	static native void releaseInstance(long handle);
	static native void createContext(long handle, float density, int dpi);
	static native void releaseContext(final long handle);
	static native void setViewPort(long handle, int x, int y, int width, int height);
	/**
	 * Callers request another render while this returns true.
	 */
	static native boolean drawFrame(long handle);
	static native int addOverlayRoute(long handle, long nativeInstance, String filePath);
	static native int addOverlayScreen(long handle, float sx, float sy, float sw, float sh, float ax, float ay, String filePath, String text, float x, float y, float w, float h);
	static native void removeOverlayScreen(long handle, int id);
	static native void updateOverlayScreen(long handle, int id, float x, float y, float scale);
	static native void clearAllOverlay(long handle);
	static native void showAllOverlay(long handle, boolean visible);
	static native void showOverlayScreen(long handle, int id, boolean visible);
	/**
	 * Takes coordinates as doubles while the tilt, angle and spc values are floats.
	 */
	static native void locateTo(long handle, double lng, double lat, float tilt, float angle, float spc, long time);

	static native void nativeSetCurSegPos(long handle, int id, int index, double lng, double lat);
}
