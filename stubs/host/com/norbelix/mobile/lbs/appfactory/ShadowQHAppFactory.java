// Host part (test scope), stands for the native library behind QHAppFactory's native methods
// (libqhappfactory, not in the sources; no such library exists here). Plain: an instance is a
// handle with its debug flag and view state; readEntireBinary reads an http(s) URL over the network
// (the status goes to outSize[0]) or else a file; there are no peers to exchange data with and no
// native tasks to run on the main thread. Robolectric applies it to every run (robolectric.properties).
package com.norbelix.mobile.lbs.appfactory;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(QHAppFactory.class)
public class ShadowQHAppFactory {

	/** Handle to {debug flag, view state}. */
	private static final Map<Long, int[]> instances = new ConcurrentHashMap<>();
	private static long nextHandle = 1;

	@Implementation
	protected static synchronized long nativeCreateInstance(Context context, String respath, String custpath, String cachepath,
			String temppath, String userID, String appKey, String regPackage, String devSha1, String ver) {
		long handle = nextHandle++;
		instances.put(handle, new int[2]);
		return handle;
	}

	@Implementation
	protected static void nativeReleaseInstance(long ins) {
		instances.remove(ins);
	}

	@Implementation
	protected static void nativeSetLogger(long ins, String host) {
	}

	@Implementation
	protected static void nativeSetDebugMode(long ins, boolean debug) {
		instances.get(ins)[0] = debug ? 1 : 0;
	}

	@Implementation
	protected static boolean nativeIsDebugMode(long ins) {
		return instances.get(ins)[0] == 1;
	}

	@Implementation
	protected static void nativeSetViewState(long ins, int state) {
		instances.get(ins)[1] = state;
	}

	@Implementation
	protected static int nativeGetViewState(long ins) {
		return instances.get(ins)[1];
	}

	@Implementation
	protected static void nativeRequestData(long ins, String strFileid, byte[] uniquekey) {
	}

	@Implementation
	protected static void nativeOnCallbaclRequestData(long ins, String strFileid, byte[] uniquekey, byte[] data) {
	}

	@Implementation
	protected static byte[] nativeReadEntireBinary(long ins, int[] outSize, String strFileData, boolean isSys) {
		try {
			if (strFileData.startsWith("http://") || strFileData.startsWith("https://")) {
				HttpURLConnection connection = (HttpURLConnection) new URL(strFileData).openConnection();
				outSize[0] = connection.getResponseCode();
				try (InputStream in = outSize[0] >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
					return in == null ? new byte[0] : in.readAllBytes();
				}
			}
			byte[] data = Files.readAllBytes(Paths.get(strFileData));
			outSize[0] = data.length;
			return data;
		} catch (Exception e) {
			outSize[0] = 0;
			return null;
		}
	}

	@Implementation
	protected static void runOnMainThread(long ins, long data) {
	}
}
