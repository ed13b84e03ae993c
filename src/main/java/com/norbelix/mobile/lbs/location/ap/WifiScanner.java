/*
 * Supplies BaseScanner with Wi-Fi hotspots. onStart fetches the WifiManager and requestUpdate asks
 * it to start a scan. scan turns the current results and the connection info into hotspots keyed
 * by lower-case BSSID.
 */
package com.norbelix.mobile.lbs.location.ap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds Wi-Fi hotspots (id = BSSID) from the system's scan results; the connected access point
 * comes from the connection info.
 */
final class WifiScanner extends BaseScanner {

	private WifiManager wifiManager;

	public WifiScanner(Context c) {
		this.context = c;
	}

	@Override
	protected final void onStart() {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	protected final void onStop() {
	}

	@Override
	protected final boolean requestUpdate() {
		try {
			return wifiManager.startScan();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@SuppressLint("MissingPermission")
	@Override
	protected final boolean scan(long elapsedRealtime, Map<String, Hotspot> map) {
		Hotspot connected = null;
		String connectedId = null;
		try {
			WifiInfo info = wifiManager.getConnectionInfo();
			if (info != null && isValidBssid(info.getBSSID())) {
				// Ids are lower-cased with a fixed locale so the connection's BSSID and the
				// scanned BSSIDs compare equal whatever their case.
				connectedId = info.getBSSID().toLowerCase(Locale.US);
				connected = new Hotspot();
				connected.setId(connectedId);
				connected.mName = info.getSSID();
				connected.updateSignalStrength(info.getRssi());
				connected.setTime(elapsedRealtime);
			}
			List<ScanResult> results = wifiManager.getScanResults();
			if (results != null) {
				for (ScanResult r : results) {
					if (!isValidBssid(r.BSSID)) {
						continue;
					}
					Hotspot h = new Hotspot();
					h.setId(r.BSSID.toLowerCase(Locale.US));
					h.mName = r.SSID;
					h.updateSignalStrength(r.level);
					h.setTime(elapsedRealtime);
					// When the connected access point also appears in the results, that entry
					// replaces the one built from the connection info and is flagged connected.
					// Otherwise the connection-only hotspot becomes connectedHotspot but is never
					// put in the map.
					if (h.getId().equals(connectedId)) {
						h.setConnected(true);
						connected = h;
					}
					map.put(h.getId(), h);
				}
			}
		} catch (Exception e) {
			// Returning false makes BaseScanner discard the partly filled map and keep its
			// previous data.
			Util.e("wifi scan error:" + e.getMessage());
			return false;
		}
		if (connected != null) {
			connected.setConnected(true);
		}
		connectedHotspot = connected;
		return true;
	}

	private static boolean isValidBssid(String bssid) {
		// Rejects null, empty and the two fixed addresses listed here.
		return bssid != null && bssid.length() > 0 && !"00:00:00:00:00:00".equals(bssid)
				&& !"02:00:00:00:00:00".equals(bssid);
	}

	public final boolean isWifiEnabled() {
		return wifiManager != null && wifiManager.isWifiEnabled();
	}

	/**
	 * Before onStart there is no manager, so Wi-Fi counts as disabled and not enabled.
	 */
	public final boolean isWifiDisabled() {
		return wifiManager == null || wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED;
	}
}
