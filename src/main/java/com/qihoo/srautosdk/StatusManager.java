/*
 * scan runs once per tracked result and also updates the recognizers' static or moving state.
 * onConnection is the Bluetooth listener callback, and it keeps only the connected Wi-Fi network's
 * name, which both recognizers receive. That name is known only after startMonitoring has run.
 */
package com.qihoo.srautosdk;

import android.content.Context;
import android.location.Location;

import com.norbelix.mobile.lbs.location.QHLocationManager;
import com.norbelix.mobile.lbs.location.ap.Hotspot;
import com.norbelix.mobile.lbs.location.ap.LocationParam;
import com.qihoo.activityrecog.QDetectedResult;
import com.qihoo.activityrecog.QMotionActivity;

import org.json.JSONArray;

/**
 * Watches the device's connections (Bluetooth) and drives the home and office recognizers: every
 * tracked activity tells them whether the user is static, and every tracked result asks the Wi-Fi
 * variant (when hotspots are in reach) or else the GPS variant for the place action, which goes
 * into the result's scan record.
 */
final class StatusManager implements Bluetooth.BluetoothListener {
    enum ActionStatus { Static, Moving }

    private final Bluetooth bluetooth;
    private final QHLocationManager locationManager;
    private final WifiLocRec wifiRec;
    private final LocationRecognizer locationRec;
    /**
     * Null while no Wi-Fi connection has been reported or after a disconnect.
     */
    private String wifiName = null;

    StatusManager(Context context) {
        // Only the application context is passed on, so the helpers never keep the caller's
        // context.
        Context appContext = context.getApplicationContext();
        this.bluetooth = new Bluetooth(appContext, this);
        this.locationManager = QHLocationManager.makeInstance(appContext);
        this.wifiRec = new WifiLocRec(appContext);
        this.locationRec = new LocationRecognizer(appContext);
    }

    void startMonitoring() {
        bluetooth.startListening();
    }

    void stopMonitoring() {
        bluetooth.stopListening();
    }

    @Override
    public void onConnection(String type, boolean connected, String name, String address) {
        if (Bluetooth.CONN_TYPE_WIFI.equals(type)) {
            wifiName = connected ? name : null;
        }
    }

    /**
     * Still and tilting count as static.
     */
    QRequest.ScanRecord scan(QDetectedResult detected, JSONArray beacons) {
        // Only category 0 results, the motion activities, update the recognizers' state.
        if (detected.getCategory() == 0) {
            ActionStatus status = detected.getType() == QMotionActivity.kActivityStill || detected.getType() == QMotionActivity.kActivityTilting
                    ? ActionStatus.Static : ActionStatus.Moving;
            wifiRec.onStatusChange(status);
            locationRec.onStatusChange(status);
        }
        QRequest.ScanRecord record = new QRequest.ScanRecord();
        LocationParam param = new LocationParam();
        QLocRec.LocAction action = QLocRec.LocAction.None;
        Location location = detected.getLocation();
        // Wi-Fi recognition is used only when the hotspot query succeeds and returns at least one
        // hotspot.
        if (locationManager != null && locationManager.getHotspotManager().getHotspots(param, false, 30000)
                && param.wifi != null && !param.wifi.isEmpty()) {
            StringBuilder wifi = new StringBuilder();
            for (Hotspot hotspot : param.wifi) {
                // The hotspots' info is joined with "+", so a and b give "a+b".
                wifi.append(wifi.length() > 0 ? "+" : "").append(hotspot.getLocationInfo());
            }
            record.wifi = wifi.toString();
            action = wifiRec.getAction(location, wifiName);
        } else if (location != null) {
            action = locationRec.getAction(location, wifiName);
        }
        // Stored as the enum's ordinal, so the order of the LocAction constants is part of the
        // record.
        record.action = action.ordinal();
        record.type = detected.getType();
        record.time = detected.getTime();
        // A null beacons array leaves the record's bluetooth field unset.
        if (beacons != null) {
            record.bluetooth = beacons;
        }
        return record;
    }

    /**
     * The Bluetooth devices around, as the last finished discovery found them.
     */
    String getBluetoothInfo() {
        return bluetooth.getDeviceInfo();
    }
}
