/*
 * Learns home and office places from location fixes and classifies the device's position against
 * them. getAction keeps the shared currentLoc as the stay in progress, counting accurate fixes
 * within 200 m outside the evening and morning hours. Once enough fixes over a long enough window
 * show the device mostly still, recordLocation labels the stay Home or Office by hour and stores
 * it in locHistory. Every accurate fix is then matched by classifyLocation, and the result is
 * turned into an action by transitionFor.
 */
package com.qihoo.srautosdk;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

final class LocationRecognizer  extends QLocRec{
    public LocationRecognizer(Context context) {
        super(context);
    }

    /**
     * Walks locHistory in order and stops at the first place closer than 550 m: under 100 m
     * returns that place's type, 100 to 550 m gives Unknow. Only when every place is 550 m or
     * farther is the result Outdoor. Example: if the first place is 300 m away, the result is
     * Unknow even when a later place is 50 m away.
     */
    private static LocType classifyLocation(Location location){
        if (locHistory.size() == 0) {
            return LocType.Unknow;
        }
        for (Loc loc : locHistory) {
            double distance = loc.dis(location.getLatitude(), location.getLongitude());
            if (distance < 100)
                return loc.locType;
            if (distance < 550)
                return LocType.Unknow;
        }
        return LocType.Outdoor;
    }

    @Override
    public final LocAction getAction(Location location, String ssid) {
        // Moving more than 200 m from the tracked point ends the stay; the distance check is
        // skipped while count is 0.
        if (currentLoc.count > 0 && currentLoc.dis(location.getLatitude(), location.getLongitude()) > 200) {
            currentLoc.reset();
        } else
        if (location.getAccuracy() > 150) {//不为精确定位
        } else {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // From 8 to 10 and from 18 to 23 any stay in progress is discarded, so no place builds
            // up in those hours; at hour 9, for example, a stay with count 5 is reset.
            if ((hour >= 8 && hour < 10)|| (hour >= 18 && hour < 23)) {
                if(currentLoc.count != 0)currentLoc.reset();
            }else {
                // Monotonic milliseconds, not wall-clock time.
                long curTime = System.nanoTime() / 1000000; //转换成ms
                // A place is recorded only when count exceeds maxStatusRecords, more than
                // windowMillis has passed since startTime, and getStaticRatio is above 0.8.
                if (currentLoc.count > maxStatusRecords) {
                    if (curTime - currentLoc.startTime > windowMillis) {
                        double staticTime = getStaticRatio();
                        if (debug)
                            Log.d(TAG, "staticTime:" + staticTime + ", count" + currentLoc.count);
                        if (staticTime > 0.8){//相对稳定在附近，且位置信息够稳定，记录这个位置
                            recordLocation(currentLoc);
                            currentLoc.reset();
                            // Accuracy is at most 150 m on this path, so this branch always
                            // classifies.
                            return location.getAccuracy() > 150 ? LocAction.None : transitionFor(classifyLocation(location));
                        }
                    }
                }
                // Each accepted fix overwrites the point with the latest coordinates rather than
                // averaging them; the name changes only when an SSID is given.
                currentLoc.lat = location.getLatitude();
                currentLoc.lng = location.getLongitude();
                if (ssid != null) {
                    currentLoc.name = ssid;
                }

                currentLoc.count++;
                currentLoc.updateTime = curTime;
            }
        }
        return location.getAccuracy() > 150 ? LocAction.None : transitionFor(classifyLocation(location));
    }

    private void recordLocation(Loc loc) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Night is hour 0 to 7 or 23. In the daytime only hours 10 to 18 are recorded: hour 9
        // returns, hour 14 gives Office, hour 2 gives Home.
        boolean night = !(hour > 7 && hour < 23);
        if (!night && (hour < 10 || hour >= 19)) {
            return;
        }
        loc.locType = night ? LocType.Home : LocType.Office;

        List<Loc> removeList = new ArrayList<Loc>();
        long now = nowMillis();
        for (Loc loc1 : locHistory) {
            // Same-type places untouched for over 24 hours are dropped. Any other place within 350
            // m is replaced, and its confidence is carried over plus 0.2 and capped at 1, for
            // example 0.9 becomes 1.0.
            if ((loc1.locType == loc.locType) && (now - loc1.updateTime > 1000 * 60 * 60 * 24)) {
                removeList.add(loc1);
            } else if (loc.dis(loc1) < 350) {
                removeList.add(loc1);
                loc.conf = loc1.conf + 0.2f;
                if (loc.conf > 1f) {
                    loc.conf = 1f;
                }
            }
        }
        // Removal runs as a second pass because removing while iterating locHistory would throw
        // ConcurrentModificationException.
        for (Loc l : removeList) {
            locHistory.remove(l);
        }

        // The copy goes into history rather than the caller's currentLoc, which getAction resets
        // right after this returns.
        loc = loc.copy();
        locHistory.add(loc);

        String locJson = loc.toString();
        logger.write(locJson);

        Log.d(TAG, locJson);
        saveHistory();

    }
}
