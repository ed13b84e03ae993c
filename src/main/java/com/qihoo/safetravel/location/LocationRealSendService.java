/*
 * Runs one timed live share, with Pref as the state shared by the static command methods and the
 * running instance. The static methods read and clear that state without an instance;
 * onStartCommand starts, resumes or ends a share from it. A share starts the location client (one
 * fix every SEND_INTERVAL) and a one-second tick on the main looper. The tick counts PREF_LEFT
 * down to zero, and each fix is broadcast and reported. endShare, reached from the tick, a command
 * or a cleared flag, tells the server once, broadcasts the end and stops the service.
 */
package com.qihoo.safetravel.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.norbelix.mobile.lbs.location.IQHLocationListener;
import com.norbelix.mobile.lbs.location.QHLocation;
import com.norbelix.mobile.lbs.location.QHLocationManager;
import com.qihoo.magic.DockerApplication;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.net.request.TripSafeHttpWork;
import com.qihoo.safetravel.net.request.VolleyRequest;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Live sharing of this device's position with chosen family members, for SHARE_TIME. The share in
 * progress (its members and time left) is kept in Pref, so that a restart resumes it (needAudoStart,
 * commandReplyShare); commandEndShare, or the end of its time, ends it. The app API is told at the
 * start and at the end (shareLoc: the members get push 6 and 7); each fix in between is reported
 * (reportLoc), whose reply names the members looking at the share. Broadcasts, with the
 * IPC_BROADCAST permission that ReceiverObservable asks: real_share_state (timeLeft "mm:ss", each
 * second), real_share_xy (x latitude, y longitude), real_share_peple (qids of the members looking),
 * real_share_end.
 */
public class LocationRealSendService extends Service implements IQHLocationListener {
    /**
     * 3,600,000 ms, one hour; PREF_LEFT starts at 3600 seconds and the server gets "3600".
     */
    static final long SHARE_TIME = 60 * 60 * 1000;
    /**
     * 5000 ms between requested fixes.
     */
    static final long SEND_INTERVAL = 5 * 1000;
    /**
     * True only between a start and the first stopSharing; needAudoStart reads it.
     */
    private static final String PREF_SHARING = "location_real_send_sharing";
    /**
     * Seconds left in the share, saved after every tick.
     */
    private static final String PREF_LEFT = "location_real_send_left";
    /**
     * The qids joined with commas, read back by tellServer.
     */
    private static final String PREF_QIDS = "location_real_send_qids";
    private static final String ACTION_START_SHARE = "com.qihoo.safetravel.location.START_SHARE";
    private static final String ACTION_REPLY_SHARE = "com.qihoo.safetravel.location.REPLY_SHARE";
    private static final String ACTION_END_SHARE = "com.qihoo.safetravel.location.END_SHARE";

    /**
     * The main looper runs both the tick and the location callbacks, which are requested on the
     * same looper.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };
    private QHLocationManager mLocationClient;
    private QHLocation mLastLocation;
    /**
     * Qids from the latest report reply; replaced rather than mutated, and reset when a share
     * starts.
     */
    private ArrayList<String> mWatchers = new ArrayList<>();

    /**
     * Reads Pref only, so it works without a running instance.
     */
    public static boolean needAudoStart() {
        return Pref.getBoolean(PREF_SHARING, false);
    }

    public static void commandStartShare(Context context, ArrayList<String> qids) {
        context.startService(new Intent(context, LocationRealSendService.class).setAction(ACTION_START_SHARE)
                .putStringArrayListExtra("qids", qids));
    }

    /** Resumes the share in progress and tells its state again. */
    public static void commandReplyShare(Context context) {
        context.startService(new Intent(context, LocationRealSendService.class).setAction(ACTION_REPLY_SHARE));
    }

    /** The server is told here, while the account that shares is still signed in (logout calls this first). */
    public static void commandEndShare(Context context) {
        // The flag is cleared before the intent arrives, so onStartCommand ends the service, and
        // endShare's own stopSharing finds the flag false and sends nothing a second time.
        stopSharing();
        context.startService(new Intent(context, LocationRealSendService.class).setAction(ACTION_END_SHARE));
    }

    private static void stopSharing() {
        // The guard means only the first stop after a start sends the "0" request.
        if (needAudoStart()) {
            tellServer(false);
            Pref.setBoolean(PREF_SHARING, false);
        }
    }

    /**
     * Reads the qids from Pref, so on a start PREF_QIDS must already be written; stat is "1" for
     * start and "0" for end.
     */
    private static void tellServer(boolean start) {
        Map<String, Object> param = new HashMap<>();
        param.put("stat", start ? "1" : "0");
        param.put("qids", Arrays.asList(TextUtils.split(Pref.getString(PREF_QIDS, ""), ",")));
        param.put("time", String.valueOf(SHARE_TIME / 1000));
        TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()),
                "https://api.example/api/2/shareLoc", param, null, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action, so it ends the service unless a share is flagged.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_START_SHARE.equals(action)) {
            ArrayList<String> qids = intent.getStringArrayListExtra("qids");
            // The Pref writes come first: tellServer reads the qids, and tick and
            // onReceiveLocation both need the flag set.
            Pref.setString(PREF_QIDS, TextUtils.join(",", qids));
            Pref.setInt(PREF_LEFT, (int) (SHARE_TIME / 1000));
            Pref.setBoolean(PREF_SHARING, true);
            // Clears what a previous share left, so its watchers and position are not broadcast
            // again.
            mWatchers = new ArrayList<>();
            mLastLocation = null;
            tellServer(true);
            share();
        } else if (ACTION_END_SHARE.equals(action) || !needAudoStart()) {
            endShare();
        } else {
            // Resuming: share keeps any existing client and restarts the countdown from Pref; the
            // watchers and the last fix are then sent again, so a newly opened screen gets the
            // state at once.
            share();
            broadcast(new Intent("real_share_peple").putStringArrayListExtra("qids", mWatchers));
            if (mLastLocation != null) {
                onReceiveLocation(mLastLocation);
            }
        }
        // The system does not restart this service; a share continues after a restart only through
        // needAudoStart and commandReplyShare.
        return START_NOT_STICKY;
    }

    private void share() {
        // The client is made once per instance, so repeated commands do not register a second
        // listener.
        if (mLocationClient == null) {
            QHLocationManager.init(getApplicationContext());
            mLocationClient = QHLocationManager.makeInstance(this);
            mLocationClient.requestLocationUpdates(LocationReportService.option(SEND_INTERVAL), this, Looper.getMainLooper());
        }
        // Without this removal, each extra command would add another chain of ticks, and the time
        // would fall by two or more each second.
        mHandler.removeCallbacks(mTick);
        tick();
    }

    /** Each second: the time left is told and counted down (kept in Pref, so that a resumed share goes on from it). */
    private void tick() {
        // Example: left 3600 broadcasts "60:00" and stores 3599, so the next second shows "59:59";
        // left 61 shows "01:01".
        int left = Pref.getInt(PREF_LEFT, 0);
        // A missing value also reads as 0, so a tick with no stored time ends the share.
        if (left <= 0) {
            endShare();
            return;
        }
        broadcast(new Intent("real_share_state").putExtra("timeLeft",
                String.format(Locale.US, "%02d:%02d", left / 60, left % 60)));
        Pref.setInt(PREF_LEFT, left - 1);
        // Reposts itself until endShare returns early or onDestroy removes it.
        mHandler.postDelayed(mTick, 1000);
    }

    private void endShare() {
        stopSharing();
        broadcast(new Intent("real_share_end"));
        stopSelf();
    }

    private void broadcast(Intent intent) {
        // Only receivers that hold this permission get the broadcast.
        sendBroadcast(intent, getPackageName() + ".permissions.IPC_BROADCAST");
    }

    @Override
    public void onReceiveLocation(QHLocation location) {
        // Fixes that arrive after the share has ended are ignored.
        if (!needAudoStart()) {
            return;
        }
        // Kept so that a resume can broadcast the position again.
        mLastLocation = location;
        broadcast(new Intent("real_share_xy").putExtra("x", location.getLatitude()).putExtra("y", location.getLongitude()));
        LocationReportService.report(location, new HttpCallback<Object>() {
            @Override
            public void onResponse(Object data, String msg, int code) {
                // Only a successful reply whose data holds a "watchers" list replaces mWatchers;
                // any other reply, and every failure, leaves the list as it was.
                if (code == 0 && data instanceof Map && ((Map) data).get("watchers") instanceof List) {
                    mWatchers = new ArrayList<>();
                    for (Object qid : (List) ((Map) data).get("watchers")) {
                        mWatchers.add(String.valueOf(qid));
                    }
                    broadcast(new Intent("real_share_peple").putStringArrayListExtra("qids", mWatchers));
                }
            }

            @Override
            public void onFailure(RequestFailure failure, Exception e) {
            }
        });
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
        // PREF_LEFT keeps its value, so a resumed share continues from where the countdown
        // stopped.
        mHandler.removeCallbacks(mTick);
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
