/*
 * Wraps the GPS provider of LocationManager to judge how fast and how steadily the device is
 * moving. startUpdates clears the collected fixes and requests GPS updates, onLocationChanged
 * appends each delivered fix, and stopUpdates removes the listener once per request.
 * classifyMotion combines the last known GPS fix with the fixes gathered while the latest request
 * is under 30 seconds old, and the two expiry checks measure time since that same request.
 */
package com.qihoo.activityrecog;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

final class LocationTracker implements LocationListener {
    private long requestTime = 0;
    private long removeTime = 0;
    /**
     * Fixes received since the latest startUpdates; cleared there, never trimmed, and read by
     * classifyMotion only while the request is under 30 seconds old.
     */
    private List<Location> locations = new ArrayList();
    private Context context;
    private LocationManager locationManager;

    LocationTracker(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) this.context.getSystemService("location");
    }

    // Returns 1 for fast movement, 2 for slow movement or an inaccurate fix,
    // 5 when updates were requested but no recent fix exists, else 0.
    public final int classifyMotion() {
        int status;
        long currentTimeMillis = System.currentTimeMillis();
        Location lastLocation = getLastLocation();
        long locationTime = 0;
        float speed = 0.0f;
        if (lastLocation != null) {
            locationTime = lastLocation.getTime();
            speed = lastLocation.getSpeed();
        }
        // With no last fix the time stays 0, so this branch is always taken; 5 needs the latest
        // request to be between 6 and 30 seconds old, e.g. a request 10 s ago gives 5 and one 40 s
        // ago gives 0.
        if (currentTimeMillis > 30000 + locationTime) {
            status = (currentTimeMillis > this.requestTime + 6000 && currentTimeMillis < this.requestTime + 30000) ? 5 : 0;
        } else {
            status = (speed > 8.0f && lastLocation.getAccuracy() < 30.0f) ? 1 : 2;
        }
        // Needs at least three collected fixes; any turn over 45 degrees between consecutive fixes
        // returns 2 at once, otherwise a mean speed above 4 m/s gives 1 and a lower mean keeps the
        // status found above.
        if (this.locations.size() >= 3 && currentTimeMillis > this.requestTime && currentTimeMillis < this.requestTime + 30000) {
            int result = status;
            float speedSum = 0.0f;
            for (int i = 0; i < this.locations.size(); i++) {
                Location location = this.locations.get(i);
                speedSum += location.getSpeed();
                if (i != this.locations.size() - 1) {
                    float abs = Math.abs(this.locations.get(i + 1).getBearing() - location.getBearing());
                    // Folds the difference into 0-180, so bearings 350 and 10 differ by 20
                    // degrees, not 340.
                    if (abs > 180.0f) {
                        abs = 360.0f - abs;
                    }
                    if (abs > 45.0f) {
                        return 2;
                    }
                }
            }
            if (speedSum / ((float) this.locations.size()) > 4.0f) {
                result = 1;
            }
            status = result;
        }
        return status;
    }

    public final boolean isShortRequestExpired() {
        // Before any request requestTime is 0, so this is true.
        return System.currentTimeMillis() > this.requestTime + 15000;
    }

    public final boolean isLongRequestExpired(int timeoutMillis) {
        return System.currentTimeMillis() > this.requestTime + 60000;
    }

    public final Location getLastLocation() {
        Location location = null;
        try {
            // Any failure, such as a missing location permission, is swallowed and leaves null.
            location = this.locationManager.getLastKnownLocation("gps");
            ActivityRecogLib.handleLocation(location);
        } catch (Throwable th) {
        }
        return location;
    }

    public final void startUpdates() {
        try {
            if (this.locationManager.isProviderEnabled("gps")) {
                this.locations.clear();
                // Asks for fixes at most every 1000 ms and 1 m; requestTime is set only when the
                // provider is enabled and the request did not throw.
                this.locationManager.requestLocationUpdates("gps", 1000, 1.0f, this);
                this.requestTime = System.currentTimeMillis();
            }
        } catch (Throwable th) {
        }
    }

    public final void stopUpdates() {
        try {
            // Removes the listener only if a request came after the last removal, so repeated
            // calls do nothing.
            if (this.removeTime < this.requestTime) {
                this.locationManager.removeUpdates(this);
                this.removeTime = System.currentTimeMillis();
            }
        } catch (Throwable th) {
        }
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(Location location) {
        if (location != null) {
            this.locations.add(location);
            Log.d("QLocationStatus", location.toString());
        }
    }

    @Override // android.location.LocationListener
    public final void onStatusChanged(String str, int i, Bundle bundle) {
    }

    @Override // android.location.LocationListener
    public final void onProviderEnabled(String str) {
    }

    @Override // android.location.LocationListener
    public final void onProviderDisabled(String str) {
    }
}
