/*
 * Keeps one location client for each running instance and posts each fix while shouldReport holds,
 * and stops itself as soon as it does not. onStartCommand checks shouldReport before creating the
 * client, and each fix checks it again, so signing out or turning the switch off takes effect by
 * the next fix at the latest. The static report and option methods are also used by
 * LocationRealSendService, so both services send fixes the same way.
 */
package com.qihoo.safetravel.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.norbelix.mobile.lbs.location.IQHLocationListener;
import com.norbelix.mobile.lbs.location.QHLocation;
import com.norbelix.mobile.lbs.location.QHLocationClientOption;
import com.norbelix.mobile.lbs.location.QHLocationManager;
import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.account.AccountUtil;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.TripSafeHttpWork;
import com.qihoo.safetravel.net.request.VolleyRequest;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.HashMap;
import java.util.Map;

/**
 * The background service that reports this device's position for the family, started on sign-in
 * and by the sharing switch. While signed in with sharing on (Pref "location_sharing_enabled"), each
 * fix of the location SDK (one every REPORT_INTERVAL) is posted to the app API (reportLoc), so that
 * the family's getContactLoc and getCards return it. Signed out or with sharing off, it stops.
 */
public class LocationReportService extends Service implements IQHLocationListener {
    /**
     * 60,000 ms, one minute.
     */
    static final long REPORT_INTERVAL = 60 * 1000;

    private QHLocationManager mLocationClient;

    public static void onStartLocReportService(Context context) {
        // If the service is already running, this only runs onStartCommand again, which keeps the
        // existing client.
        context.startService(new Intent(context, LocationReportService.class));
    }

    public static void onStopLocReportService(Context context) {
        context.stopService(new Intent(context, LocationReportService.class));
    }

    /** Posts one position of the signed-in user; the reply (the live share's watchers) goes to callback. */
    static void report(QHLocation location, HttpCallback<Object> callback) {
        Map<String, Object> param = new HashMap<>();
        // The coordinates go as decimal strings; addr falls back to an empty string when the fix
        // has no address or description.
        param.put("latitude", String.valueOf(location.getLatitude()));
        param.put("longitude", String.valueOf(location.getLongitude()));
        param.put("addr", location.getAddress() == null || location.getAddress().getAddrDesc() == null ? ""
                : location.getAddress().getAddrDesc());
        // Uses the encrypted POST, so the parameters are sent AES-encrypted.
        TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()),
                "https://api.example/api/2/reportLoc", param, callback, Object.class);
    }

    static QHLocationClientOption option(long interval) {
        QHLocationClientOption option = new QHLocationClientOption();
        option.setInterval(interval);
        // The address is needed for report's addr field; a minimum distance of 0 keeps fixes
        // coming on time even while the device does not move.
        option.setNeedAddress(true);
        option.setMinDistance(0f);
        return option;
    }

    private boolean shouldReport() {
        // Sharing counts as on until the setting is first written.
        return AccountUtil.isLogin(this) && Pref.getBoolean("location_sharing_enabled", true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!shouldReport()) {
            // The service stops at once when it should not report and is not restarted.
            stopSelf();
            return START_NOT_STICKY;
        }
        if (mLocationClient == null) {
            QHLocationManager.init(getApplicationContext());
            mLocationClient = QHLocationManager.makeInstance(this);
            mLocationClient.requestLocationUpdates(option(REPORT_INTERVAL), this, Looper.getMainLooper());
        }
        // Sticky: if the system kills the service it restarts it, and this method checks
        // shouldReport again.
        return START_STICKY;
    }

    @Override
    public void onReceiveLocation(QHLocation location) {
        if (shouldReport()) {
            report(location, null);
        } else {
            // Checked on every fix, so the service stops itself here too.
            stopSelf();
        }
    }

    @Override
    public void onLocationError(int errorCode) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener and frees the SDK instance, so no callback reaches a destroyed
        // service.
        if (mLocationClient != null) {
            mLocationClient.removeUpdates(this);
            mLocationClient.destroy();
            mLocationClient = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
