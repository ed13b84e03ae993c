package com.qihoo.safetravel.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The background service that reports this device's position for the family, started on sign-in.
 * (What it sends, and where, is not named by the code: only its start is written here.)
 */
public class LocationReportService extends Service {

    public static void onStartLocReportService(Context context) {
        context.startService(new Intent(context, LocationReportService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
