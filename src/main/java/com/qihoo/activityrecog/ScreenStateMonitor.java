/*
 * Registers a dynamic receiver for screen-on, screen-off and user-present broadcasts, and holds
 * ActivityTracker, which turns a stream of raw activity types into smoothed QMotionActivity
 * results. ActivityTracker keeps the last 60 raw types; each onActivity call first rewrites the
 * raw type from Bluetooth and location hints, then estimateActivity compares it with that history
 * and the current activity, and only afterwards is it appended. estimateActivity also drives side
 * effects on the shared QActivityRecognition: it starts and stops GPS updates on its
 * LocationTracker, starts and stops beacon scans, hands found beacons to the listener and attaches
 * a location for WalkingRecorder.
 */
package com.qihoo.activityrecog;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.util.Log;

import com.qihoo.activityrecog.beacon.QBeaconManager;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

final class ScreenStateMonitor {
    /**
     * Non-null only between register and unregister.
     */
    private ScreenReceiver screenReceiver = null;
    private Context context;

    public final void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.USER_PRESENT");
        this.screenReceiver = new ScreenReceiver((byte) 0);
        this.context.registerReceiver(this.screenReceiver, filter);
    }

    public final void unregister() {
        try {
            // The null check makes repeated unregister calls harmless; any error from the platform
            // is printed, not thrown.
            if (this.screenReceiver != null) {
                this.context.unregisterReceiver(this.screenReceiver);
                this.screenReceiver = null;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    ScreenStateMonitor(Context context) {
        this.context = context;
    }

    final class ScreenReceiver extends BroadcastReceiver {
        private ScreenStateMonitor owner;

        private ScreenReceiver() {
            this.owner = ScreenStateMonitor.this;
        }

        /**
         * The byte argument is unused and only selects this constructor, which delegates to the
         * private one.
         */
        ScreenReceiver(byte marker) {
            this();
        }

        @Override // android.content.BroadcastReceiver
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.SCREEN_ON".equals(action)) {
                ScreenStateMonitor monitor = this.owner;
            } else if ("android.intent.action.SCREEN_OFF".equals(action)) {
                ScreenStateMonitor monitor = this.owner;
            } else if ("android.intent.action.USER_PRESENT".equals(action)) {
                ScreenStateMonitor monitor = this.owner;
            }
        }
    }

    class ActivityTracker {
        private QActivityRecognition recognition;
        /**
         * History of raw types, oldest at index 0 and newest at 59; starts as all 0.
         */
        private int[] rawTypes;
        private QMotionActivity currentActivity;
        /**
         * 1 after the reported activity last changed to type 6, 2 after it last changed to type 3;
         * estimateActivity uses 1 to treat a raw 3 like a raw 6 when deciding to request location.
         */
        private int lastTransition;

        public static boolean isAppInForeground(Context context) {
            if (context == null) {
                return false;
            }
            try {
                List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) context.getSystemService("activity")).getRunningAppProcesses();
                if (runningAppProcesses == null) {
                    return false;
                }
                String packageName = context.getPackageName();
                Iterator<ActivityManager.RunningAppProcessInfo> it = runningAppProcesses.iterator();
                while (it.hasNext()) {
                    ActivityManager.RunningAppProcessInfo processInfo = it.next();
                    // Importance 100 is RunningAppProcessInfo.IMPORTANCE_FOREGROUND, and only the
                    // process named after the package counts, so a foreground secondary process
                    // returns false.
                    if (processInfo.importance == 100 && processInfo.processName.equals(packageName)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        ActivityTracker(QActivityRecognition qActivityRecognition) {
            this.recognition = qActivityRecognition;
            this.rawTypes = new int[60];
            this.currentActivity = new QMotionActivity();
            this.currentActivity = new QMotionActivity();
            this.lastTransition = 0;
            for (int i = 0; i < 60; i++) {
                this.rawTypes[i] = 0;
            }
        }

        public final void onActivity(int rawType, long time) {
            // Bluetooth overrides run in order: a phone Bluetooth count above 12 turns raw 6 into
            // 15, and then a connected car Bluetooth forces 6, so the car connection wins when
            // both apply.
            if (this.recognition.bluetoothMonitor != null && this.recognition.bluetoothMonitor.isBluetoothOn() && this.recognition.bluetoothMonitor.getPhoneBluetoothCount() > 12) {
                if (this.recognition.debug) {
                    Log.d("ActivityRecognition", "Phone Bluetooth count = " + this.recognition.bluetoothMonitor.getPhoneBluetoothCount());
                }
                if (rawType == 6) {
                    if (this.recognition.debug) {
                        this.recognition.writeLog("Phone Bluetooth count = " + this.recognition.bluetoothMonitor.getPhoneBluetoothCount());
                    }
                    rawType = 15;
                }
            }
            if (this.recognition.bluetoothMonitor != null && this.recognition.bluetoothMonitor.isBluetoothOn() && this.recognition.bluetoothMonitor.isCarBluetoothConnected()) {
                rawType = 6;
            }
            // While the current activity is 15, a raw 6 stays 15 if the location status is 5 (a
            // request 6-30 s old with no recent fix).
            if (this.currentActivity.getType() == 15 && rawType == 6 && this.recognition.locationTracker.classifyMotion() == 5) {
                if (this.recognition.debug) {
                    this.recognition.writeLog("adjust raw activity type by location status");
                }
                rawType = 15;
            }
            // estimateActivity runs before the new raw type is appended below, so its stable count
            // measures how many earlier raw types already equal it.
            QMotionActivity activity = estimateActivity(rawType, time);
            // lastTransition only changes when the estimate differs from the current type, and is
            // left as is for changes to other types.
            if (activity.getType() != this.currentActivity.getType()) {
                if (activity.getType() == 6) {
                    this.lastTransition = 1;
                } else if (activity.getType() == 3) {
                    this.lastTransition = 2;
                }
                QMotionActivity previous = this.currentActivity;
                this.currentActivity = activity;
            }
            // Shift the raw type history and append the newest value
            for (int i = 0; i < 59; i++) {
                this.rawTypes[i] = this.rawTypes[i + 1];
            }
            this.rawTypes[this.rawTypes.length - 1] = rawType;
        }

        public final QMotionActivity getLastActivity() {
            // Returns a new QMotionActivity built from the current one's fields, so callers cannot
            // replace the tracked activity through it.
            return new QMotionActivity(this.currentActivity.getType(), this.currentActivity.getConfidence(), this.currentActivity.getTime(), this.currentActivity.getLocation());
        }

        public final int getLatestRawType() {
            // Newest entry; 0 until the first onActivity call.
            return this.rawTypes[59];
        }

        private QMotionActivity estimateActivity(int rawType, long time) {
            QBeaconManager qBeaconManager = QBeaconManager.getInstance(this.recognition.context);
            int type = this.currentActivity.getType();
            // The first matching rule sets how many equal earlier raw types count as stable: 3
            // when leaving type 0 for anything but 6, 4 around type 3, 16 for raw 1 while in 6,
            // else 8. For example current 0 with raw 3 gives 3, since the first rule wins.
            int requiredCount = 8;
            if (type == 0 && rawType != 6) {
                requiredCount = 3;
            } else if (rawType == 3 && type != 6) {
                requiredCount = 4;
            } else if (type == 3 && rawType != 6) {
                requiredCount = 4;
            } else if (rawType == 1 && type == 6) {
                requiredCount = 16;
            }
            int activityType = 0;
            int confidence;
            int index = 0;
            int stableCount = 0;
            boolean isStable = true;
            // Count how many of the latest raw types equal the new one
            while (index < requiredCount) {
                // Stops at the first mismatch, so stableCount is the run length capped at
                // requiredCount; with requiredCount 8 and the last five entries equal to rawType
                // but the sixth different, stableCount is 5.
                if (rawType != this.rawTypes[this.rawTypes.length - 1 - index]) {
                    isStable = false;
                    break;
                }
                index++;
                stableCount++;
            }
            if (!isStable) {
                // Not yet stable: keeps the current type if it appears in the newest 17 entries,
                // otherwise the type falls to 0, all at confidence 30.
                for (int i = 0; i <= 16; i++) {
                    if (this.rawTypes[this.rawTypes.length - 1 - i] == this.currentActivity.getType()) {
                        activityType = this.currentActivity.getType();
                        break;
                    }
                }
                // Type 15 is kept even when absent from the history, unless the location status
                // reports fast motion (1).
                if (this.currentActivity.getType() == 15 && this.recognition.locationTracker.classifyMotion() != 1) {
                    activityType = this.currentActivity.getType();
                }
                confidence = 30;
            } else if (rawType == 6 && rawType != this.currentActivity.getType()) {
                int locationStatus = this.recognition.locationTracker.classifyMotion();
                if (locationStatus == 1) {
                    activityType = 6;
                    confidence = 75;
                } else if (locationStatus == 5) {
                    activityType = 15;
                    confidence = 70;
                } else if (locationStatus == 2) {
                    isStable = false;
                    activityType = 15;
                    confidence = 60;
                } else {
                    isStable = false;
                    activityType = 15;
                    confidence = 50;
                }
            } else if (rawType == 3 && this.currentActivity.getType() == 6) {
                if (this.recognition.locationTracker.classifyMotion() == 1) {
                    activityType = 6;
                    confidence = 70;
                } else {
                    activityType = 3;
                    confidence = 75;
                }
            } else {
                activityType = rawType;
                confidence = 80;
            }
            // Runs only while unstable and differing from the current type; requiredCount / 2 uses
            // integer division, so 8 gives 4, 3 gives 1 and 16 gives 8. For raw 6, or raw 3 after
            // a change into 6, GPS is requested when the run is 1 after a recent car Bluetooth
            // disconnect, or at half or full count if 60 seconds have passed since the last
            // request.
            if (!isStable && rawType != this.currentActivity.getType()) {
                if (rawType == 6 || (rawType == 3 && this.lastTransition == 1)) {
                    if (stableCount == 1 && this.recognition.bluetoothMonitor != null && this.recognition.bluetoothMonitor.isCarBluetoothRecentlyDisconnected()) {
                        this.recognition.locationTracker.startUpdates();
                        if (this.recognition.debug) {
                            this.recognition.writeLog("requestLocation(), stableCount = " + stableCount);
                        }
                    } else if (stableCount == requiredCount / 2 && this.recognition.locationTracker.isLongRequestExpired(60000)) {
                        this.recognition.locationTracker.startUpdates();
                        if (this.recognition.debug) {
                            this.recognition.writeLog("requestLocation(), stableCount = " + stableCount);
                        }
                    } else if (stableCount == requiredCount && this.recognition.locationTracker.isLongRequestExpired(60000)) {
                        this.recognition.locationTracker.startUpdates();
                        if (this.recognition.debug) {
                            this.recognition.writeLog("requestLocation(), stableCount >= " + stableCount);
                        }
                    }
                }
                // A beacon scan starts when the run reaches half the required count.
                if (stableCount == requiredCount / 2 && qBeaconManager != null) {
                    qBeaconManager.startScan();
                    if (this.recognition.debug) {
                        this.recognition.writeLog("Start beacon scanning.");
                    }
                }
            }
            // Bluetooth evidence overrides the estimate in sequence: a paired car nearby with at
            // least half the count gives 6 at 90, and a connected car with more than one matching
            // entry then gives 6 at 95, whatever the raw type.
            if (this.recognition.bluetoothMonitor != null && this.recognition.bluetoothMonitor.isBluetoothOn() && this.recognition.bluetoothMonitor.isPairedCarNearby() && stableCount >= requiredCount / 2 && rawType == 6) {
                activityType = 6;
                confidence = 90;
                isStable = true;
                if (this.recognition.debug) {
                    this.recognition.writeLog("Near paired car bluetooth");
                }
            }
            if (this.recognition.bluetoothMonitor != null && this.recognition.bluetoothMonitor.isBluetoothOn() && this.recognition.bluetoothMonitor.isCarBluetoothConnected() && stableCount > 1) {
                activityType = 6;
                isStable = true;
                confidence = 95;
            }
            // Fast location motion confirms an unstable raw 6 once the run exceeds half the count,
            // e.g. 5 of 8.
            if (!isStable && rawType == 6 && this.recognition.locationTracker.classifyMotion() == 1 && stableCount > requiredCount / 2) {
                activityType = 6;
                confidence = 80;
                isStable = true;
            }
            // Slow or inaccurate location confirms an unstable raw 3: at 90 right after a car
            // disconnect, otherwise once the run exceeds half plus one (over 5 for 8), at 85 when
            // a frequent car is detected and 75 if not.
            if (!isStable && rawType == 3 && this.recognition.locationTracker.classifyMotion() == 2) {
                if (this.recognition.bluetoothMonitor != null && this.recognition.bluetoothMonitor.isCarBluetoothRecentlyDisconnected()) {
                    activityType = 3;
                    confidence = 90;
                    isStable = true;
                } else if (stableCount > (requiredCount / 2) + 1) {
                    activityType = 3;
                    confidence = this.recognition.bluetoothMonitor == null || !this.recognition.bluetoothMonitor.isFrequentCarDetected() ? 75 : 85;
                    isStable = true;
                }
            }
            // GPS updates stop once the result is stable or 15 seconds after the latest request;
            // stopUpdates itself skips repeat removals.
            if (isStable || this.recognition.locationTracker.isShortRequestExpired()) {
                this.recognition.locationTracker.stopUpdates();
                if (this.recognition.debug) {
                    this.recognition.writeLog("removeUpdates()isStable=" + isStable);
                }
            }
            // On stability or scan timeout, an empty result just stops an active scan, while found
            // beacons go to the listener before the scan is stopped.
            if (qBeaconManager != null && (isStable || qBeaconManager.isScanTimeout())) {
                JSONArray beacons = qBeaconManager.getBeacons();
                if (beacons == null || beacons.length() == 0) {
                    if (qBeaconManager.isScanning()) {
                        qBeaconManager.stopScan();
                        if (this.recognition.debug) {
                            this.recognition.writeLog("Stop beacon scanning.");
                        }
                    }
                } else {
                    if (this.recognition.debug) {
                        Log.d("ActivityRecognition", "Beacon: " + beacons.toString());
                        this.recognition.writeLog("Beacon: " + beacons.toString());
                    }
                    if (this.recognition.listener != null) {
                        this.recognition.listener.onBeaconInfoUpdate(beacons);
                    }
                    qBeaconManager.stopScan();
                    if (this.recognition.debug) {
                        this.recognition.writeLog("Stop beacon scanning and clear result.");
                    }
                }
            }
            // A type 6 result with a frequently detected car raises the confidence to at least 85,
            // leaving higher values alone.
            if (activityType == 6 && this.recognition.bluetoothMonitor != null && this.recognition.bluetoothMonitor.isBluetoothOn() && this.recognition.bluetoothMonitor.isFrequentCarDetected()) {
                if (confidence < 85) {
                    confidence = 85;
                }
                if (this.recognition.debug) {
                    this.recognition.writeLog("Along with car blue-tooth.");
                }
            }
            this.recognition.writeLog("Activity: " + activityType + " rawType: " + rawType + " confidence: " + confidence);
            QMotionActivity qMotionActivity = new QMotionActivity(activityType, confidence, time);
            // A location is attached only for status 1 or 2; the fix can still be null because
            // that status may come from the fixes collected after a request while the last known
            // fix is stale or absent.
            if (!(this.recognition.locationTracker.classifyMotion() == 0 || this.recognition.locationTracker.classifyMotion() == 5)) {
                qMotionActivity.setLocation(this.recognition.locationTracker.getLastLocation());
                if (qMotionActivity.getLocation() != null) {
                    // An unstable raw 3 records a candidate start through recordWalkingStart; a
                    // newly stable switch to 3 calls estimateWalkingStart instead.
                    if (!isStable && rawType == 3) {
                        boolean recorded = QActivityRecognition.WalkingRecorder.recordWalkingStart(qMotionActivity);
                        if (this.recognition.debug && recorded) {
                            this.recognition.writeLog("Record walking start.");
                        }
                    }
                    if (isStable && activityType == 3 && activityType != this.currentActivity.getType()) {
                        boolean estimated = QActivityRecognition.WalkingRecorder.estimateWalkingStart(qMotionActivity);
                        if (this.recognition.debug && estimated) {
                            this.recognition.writeLog("Estimate walking start.");
                        }
                    }
                    if (this.recognition.debug) {
                        Location location = qMotionActivity.getLocation();
                        this.recognition.writeLog("Set Location, longitude: " + location.getLongitude() + ", latitude: " + location.getLatitude() + ", speed: " + location.getSpeed() + ", bearing: " + location.getBearing() + ", accuracy: " + location.getAccuracy());
                    }
                }
            }
            return qMotionActivity;
        }
    }
}
