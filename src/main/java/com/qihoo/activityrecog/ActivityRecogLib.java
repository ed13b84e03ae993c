/*
 * Logs each last-known fix LocationTracker reads, at verbose level and only when that tag allows
 * it; otherwise the fix is dropped with no other effect.
 */
package com.qihoo.activityrecog;

import android.location.Location;
import android.util.Log;

/**
 * The recognition library's hook for GPS fixes: LocationTracker hands it every last-known fix it
 * reads. This engine classifies from the accelerometer alone (QActivityRecognition), so a fix is
 * only logged here; LocationTracker itself attaches it to the results.
 */
final class ActivityRecogLib {
    private ActivityRecogLib() {
    }

    static void handleLocation(Location location) {
        // Checking isLoggable first means toString only runs when verbose logging is on for the
        // tag.
        if (location != null && Log.isLoggable("ActivityRecogLib", Log.VERBOSE)) {
            Log.v("ActivityRecogLib", location.toString());
        }
    }
}
