/*
 * Joins a StatusManager to a QRequest worker. track turns one detected result into a one-element
 * list of scan records, adds the current Bluetooth device info, and passes both with the caller's
 * listener to the worker's locate.
 */
package com.qihoo.srautosdk;

import android.content.Context;

import com.qihoo.activityrecog.QDetectedResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Locates recognition results: builds the scan record of each (StatusManager) and has the
 * request worker ask the server for its place and location.
 */
final class ActivityTracker {
    final QRequest worker = new QRequest();
    final StatusManager monitor;

    ActivityTracker(Context context) {
        this.monitor = new StatusManager(context);
    }

    /**
     * The listener is called on the worker's thread.
     */
    void track(QDetectedResult detected, JSONArray beacons, QRequest.QReqLocListener listener) {
        List<QRequest.ScanRecord> records = new ArrayList<QRequest.ScanRecord>();
        // scan also feeds activity results to the place recognizers, so each tracked result
        // updates their static or moving state.
        records.add(monitor.scan(detected, beacons));
        worker.locate(detected, records, monitor.getBluetoothInfo(), listener);
    }
}
