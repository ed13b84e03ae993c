// Host part (test scope), stands for the native library behind CameraMapJNI's native methods
// (libqhappmap, not in the sources; no such library exists here). Plain, like the MapJNI stand-in:
// an instance is a handle that gives ids to the overlays added to it; it draws nothing, so a frame
// never asks for another. Robolectric applies it to every run (robolectric.properties).
package com.norbelix.mobile.lbs.map.camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(CameraMapJNI.class)
public class ShadowCameraMapJNI {

	/** Handle to the ids of its overlays. */
	private static final Map<Long, Set<Integer>> instances = new ConcurrentHashMap<>();
	private static long nextHandle = 1;
	private static int nextId = 1;

	@Implementation
	protected static synchronized long createInstance() {
		long handle = nextHandle++;
		instances.put(handle, ConcurrentHashMap.newKeySet());
		return handle;
	}

	@Implementation
	protected static void releaseInstance(long handle) {
		instances.remove(handle);
	}

	@Implementation
	protected static void createContext(long handle, float density, int dpi) {
	}

	@Implementation
	protected static void releaseContext(long handle) {
	}

	@Implementation
	protected static void setViewPort(long handle, int x, int y, int width, int height) {
	}

	@Implementation
	protected static boolean drawFrame(long handle) {
		return false;
	}

	private static synchronized int add(long handle) {
		int id = nextId++;
		instances.get(handle).add(id);
		return id;
	}

	@Implementation
	protected static int addOverlayRoute(long handle, long nativeInstance, String filePath) {
		return add(handle);
	}

	@Implementation
	protected static int addOverlayScreen(long handle, float sx, float sy, float sw, float sh, float ax, float ay, String filePath,
			String text, float x, float y, float w, float h) {
		return add(handle);
	}

	@Implementation
	protected static void removeOverlayScreen(long handle, int id) {
		instances.get(handle).remove(id);
	}

	@Implementation
	protected static void updateOverlayScreen(long handle, int id, float x, float y, float scale) {
	}

	@Implementation
	protected static void clearAllOverlay(long handle) {
		instances.get(handle).clear();
	}

	@Implementation
	protected static void showAllOverlay(long handle, boolean visible) {
	}

	@Implementation
	protected static void showOverlayScreen(long handle, int id, boolean visible) {
	}

	@Implementation
	protected static void locateTo(long handle, double lng, double lat, float tilt, float angle, float spc, long time) {
	}

	@Implementation
	protected static void nativeSetCurSegPos(long handle, int id, int index, double lng, double lat) {
	}
}
