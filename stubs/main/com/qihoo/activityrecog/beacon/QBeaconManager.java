package com.qihoo.activityrecog.beacon;

import android.content.Context;

import org.json.JSONArray;

/**
 * Stand-in for the scene SDK's BLE beacon scanner (outside code, not in the sources). Plain: the
 * host has no Bluetooth LE, so a scan finds nothing: it runs until stopped and its result stays
 * an empty array.
 */
public class QBeaconManager {

	private static QBeaconManager instance;

	private boolean scanning = false;

	public static synchronized QBeaconManager getInstance(Context context) {
		if (instance == null) {
			instance = new QBeaconManager();
		}
		return instance;
	}

	public void startScan() {
		scanning = true;
	}

	public void stopScan() {
		scanning = false;
	}

	public boolean isScanning() {
		return scanning;
	}

	public boolean isScanTimeout() {
		return false;
	}

	public JSONArray getBeacons() {
		return new JSONArray();
	}
}
