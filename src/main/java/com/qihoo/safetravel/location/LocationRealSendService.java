package com.qihoo.safetravel.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.qihoo360.mobilesafe.ipcpref.Pref;

/**
 * Live sharing of this device's position. The share in progress is kept in Pref, so that a restart
 * resumes it (needAudoStart); commandEndShare ends it.
 */
public class LocationRealSendService extends Service {
    private static final String PREF_SHARING = "location_real_send_sharing";
    private static final String ACTION_END_SHARE = "com.qihoo.safetravel.location.END_SHARE";

    public static boolean needAudoStart() {
        return Pref.getBoolean(PREF_SHARING, false);
    }

    public static void commandEndShare(Context context) {
        context.startService(new Intent(context, LocationRealSendService.class).setAction(ACTION_END_SHARE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_END_SHARE.equals(intent.getAction())) {
            Pref.setBoolean(PREF_SHARING, false);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
