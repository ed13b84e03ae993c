package com.norbelix.mobile.lbs.location.beacon;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the location SDK's BLE beacon scanner (outside code, not in the sources). Plain:
 * the host has no Bluetooth LE, so the scanner reports beacons unsupported and its lists stay
 * empty.
 */
public class QBeaconManager {

	private static QBeaconManager instance;

	private final ConcurrentHashMap<String, Map<Long, QBeacon>> curBeacons = new ConcurrentHashMap<String, Map<Long, QBeacon>>();
	private final ConcurrentHashMap<String, Map<Long, QBeacon>> latestBeacons = new ConcurrentHashMap<String, Map<Long, QBeacon>>();

	public static synchronized QBeaconManager getInstance(Context context) {
		if (instance == null) {
			instance = new QBeaconManager();
		}
		return instance;
	}

	public boolean isBluetoothOn() {
		return false;
	}

	public boolean isSupportBeacon() {
		return false;
	}

	public void startScan() {
		// no Bluetooth LE on the host: nothing to scan
	}

	public void stopScan() {
	}

	public ConcurrentHashMap<String, Map<Long, QBeacon>> getCurBeacons() {
		return curBeacons;
	}

	public ConcurrentHashMap<String, Map<Long, QBeacon>> getLatestBeacons() {
		return latestBeacons;
	}

	/**
	 * The beacons of the map as a request value: "id,rssi" entries joined by ';'.
	 */
	public String getBeacons(Map<String, Map<Long, QBeacon>> beacons) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Map<Long, QBeacon>> e : beacons.entrySet()) {
			for (QBeacon b : e.getValue().values()) {
				if (sb.length() > 0) {
					sb.append(';');
				}
				sb.append(e.getKey()).append(',').append(b.rssi);
			}
		}
		return sb.toString();
	}
}
