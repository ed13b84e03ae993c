/*
 * Learns home and office places from Wi-Fi scans instead of location fixes. defaultAction scans
 * hotspots and scores them against currentLoc's spot list with apLike, counting a stay while the
 * similarity holds. A stay that is long and still enough in allowed hours becomes pendingLoc and
 * replaces any place of the same type in locHistory. A location request then starts, and
 * WifiLocationCallback fills in coordinates and saves. Every valid scan with access points is
 * classified against locHistory.
 */
package com.qihoo.srautosdk;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.norbelix.mobile.lbs.location.QHLocationClientOption;
import com.norbelix.mobile.lbs.location.QHLocationManager;
import com.norbelix.mobile.lbs.location.ap.LocationParam;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

final class WifiLocRec extends QLocRec {
    private QHLocationManager locationManager;
    private QHLocationClientOption locationOption;

    /**
     * Package-visible so WifiLocationCallback can complete it; non-null while a recorded place
     * still waits for its coordinates.
     */
    Loc pendingLoc;

    public WifiLocRec(Context context) {
        super(context);
        locationManager = QHLocationManager.makeInstance(context);
        locationOption = new QHLocationClientOption();
        locationOption.setInterval(-1L);
        locationOption.setMinDistance(0f);
        // The address is requested because the callback uses getAddrStr as the place's name.
        locationOption.setNeedAddress(true);
        TAG = "LocRec2";
    }

    /**
     * Drops every stored place of the given type, so the add that follows leaves a single place of
     * that type from this path.
     */
    private static void removeSameType(Loc loc){
        List<Loc> removeList = new ArrayList<Loc>();
        for (Loc loc1 : locHistory) {
            if (loc1.locType == loc.locType) {
                removeList.add(loc1);
            }
        }
        for (Loc l : removeList) {
            locHistory.remove(l);
        }
    }

    /**
     * The best match above 0.5 returns that place's type. Otherwise the result is Unknow when
     * every place scores above 0.1, or Outdoor when any place scores 0.1 or less; scores 0.3 and
     * 0.05, for example, give Outdoor.
     */
    private static LocType classifyWifi(LocationParam param){
        if (param.wifi == null || param.wifi.size() == 0) {
            return LocType.Unknow;
        } else if (locHistory.size() == 0){
            return LocType.Unknow;
        }
        // Double.MIN_VALUE is the smallest positive double, not the most negative. If every score
        // is 0, index stays -1, but maxV is then not above 0.5, so get(index) is not reached.
        double maxV = Double.MIN_VALUE;
        double minV = Double.MAX_VALUE;
        int index = -1;

        for(int i = 0; i < locHistory.size(); i++){
            double lastV = LocationParam.apLike(locHistory.get(i).wifiSpots, param.wifi);
            if (maxV < lastV) {
                maxV = lastV;
                index = i;
            }
            if (minV > lastV){
                minV = lastV;
            }
        }
        if (debug)
        Log.d(TAG, "maxV:" + maxV + ",minV:" + minV);
        return maxV > 0.5 ? locHistory.get(index).locType : minV > 0.1 ? LocType.Unknow : LocType.Outdoor;
    }

    @Override
    public final LocAction defaultAction(){
        LocAction action = LocAction.None;
        LocationParam param = new LocationParam();
        // A failed scan or an invalid result leaves the action as None.
        if (locationManager.getHotspotManager().getHotspots(param, false, 30000)) {
            if (param.isValid()) {
                if (param.wifi == null || param.wifi.size() == 0) {
                } else {
                    double like = LocationParam.apLike(currentLoc.wifiSpots, param.wifi);
                    // Similarity under 0.2 starts a new stay seeded with this scan's access
                    // points.
                    if (like < 0.2) {
                        currentLoc.reset();
                        currentLoc.wifiSpots = param.wifi;
                        if (debug)
                        Log.d(TAG, "onLocChanged reset:" + param + ",like:" + like);
                    } else {
                        currentLoc.updateTime = System.nanoTime() / 1000000; //转换成ms

                        currentLoc.count++;
                        if (debug)
                        Log.d(TAG, "onLocChanged count:" + currentLoc.count + ",like:" + like);

                        if (currentLoc != null && currentLoc.wifiSpots != null && !currentLoc.wifiSpots.isEmpty()) {
                            if (currentLoc.count >= maxStatusRecords) {
                                if (currentLoc.updateTime - currentLoc.startTime >= windowMillis) {
                                    double staticTime = getStaticRatio();
                                    if (debug)
                                    Log.d(TAG, "staticTime:" + staticTime + ", count" + currentLoc.count);
                                    // Same hour rule as the fix-based recognizer: night (23 to 7)
                                    // gives Home, 10 to 18 gives Office, and other hours record
                                    // nothing.
                                    if (!(staticTime < 0.8)){
                                        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                                        boolean night = !(hour > 7 && hour < 23);
                                        if (night || hour >= 10 && hour < 19) {
                                            // The stay object itself moves into pendingLoc and the
                                            // history, and currentLoc becomes a fresh Loc, so
                                            // later scans do not alter the stored place.
                                            pendingLoc = currentLoc;
                                            currentLoc = new Loc();
                                            pendingLoc.locType = night ? LocType.Home : LocType.Office;

                                            removeSameType(pendingLoc);
                                            locHistory.add(pendingLoc);

                                            // The place is already in history without coordinates;
                                            // the callback created here completes it when a fix
                                            // arrives.
                                            locationManager.requestLocationUpdates(locationOption, new WifiLocationCallback(this), Looper.getMainLooper());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                action = (param.wifi == null || param.wifi.size() == 0) ? LocAction.None : transitionFor(classifyWifi(param));
            }
        }

        return action;
    }
}
