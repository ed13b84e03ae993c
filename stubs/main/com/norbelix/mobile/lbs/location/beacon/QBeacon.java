package com.norbelix.mobile.lbs.location.beacon;

/**
 * Stand-in for the location SDK's BLE beacon record (outside code, not in the sources): one
 * beacon sighting. The host has no Bluetooth, so none is ever made.
 */
public class QBeacon {

	public String uuid;
	public int major;
	public int minor;
	public int rssi;
}
