/*
 * Runs location attempts on the manager's handler, either once or repeatedly, and reports each
 * result or error code to a listener. Each run scans hotspots into a LocationParam. It reuses the
 * manager's last network location when the new scan is similar enough and the cache is young
 * enough; otherwise it falls back through offline lookup, a network request and the connected
 * cell. In repeating mode a GpsMonitor feeds fixes through onGpsLocation, and while those fixes
 * are recent the scan result is not delivered. scheduleNext picks the next delay from GPS state
 * and a count of consecutive near-identical positions, and stop sets a flag that run, scheduleNext
 * and notifyLocation check.
 */
package com.norbelix.mobile.lbs.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.norbelix.mobile.lbs.location.ap.Hotspot;
import com.norbelix.mobile.lbs.location.ap.HotspotManager;
import com.norbelix.mobile.lbs.location.ap.LocationParam;
import com.norbelix.mobile.lbs.location.ap.Util;
import com.norbelix.mobile.lbs.location.beacon.QBeacon;
import com.norbelix.mobile.lbs.location.beacon.QBeaconManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class LocationTask implements Runnable {
    private QHLocationManager locationManager;
    /**
     * Three minutes in milliseconds, passed to getRecentGpsLocation; when that returns true,
     * getOfflineLocation skips the offline lookup entirely.
     */
    private int gpsMaxAge = 3 * 60000;
    /**
     * Holds at most five handled locations. The head, the oldest, is the reference that
     * handleLocation uses to decide whether the device is standing still.
     */
    private LinkedList<QHLocation> recentLocations = new LinkedList<QHLocation>();
    /**
     * Must be set before start(). While true, start creates no GpsMonitor, run calls stop() in its
     * finally block, and scheduleNext returns without posting.
     */
    boolean onceLocationMode = true;
    /**
     * Counts consecutive handled locations within 20 m of the oldest entry in recentLocations; any
     * larger jump resets it to 0.
     */
    private int staticCount = 0;
    /**
     * SystemClock.elapsedRealtime of the last GPS fix that onGpsLocation accepted; isGpsActive
     * compares it against getGpsTimeOut.
     */
    private long lastGpsTime;
    /**
     * Null in once mode, when GPS is not opened, and after stop(); while null, isGpsActive is
     * false and GPS reset and interval updates do nothing.
     */
    private GpsMonitor gpsWatchdog;
    /**
     * Delay in milliseconds before the posted runnable stops the beacon scan and may locate from
     * beacons alone.
     */
    private int beaconScanDelay = 5000;
    /**
     * Last scan kept for similarity checks. It is null before the first valid scan, which makes
     * run ask getHotspots for a rapid change, and it is left unchanged when a scan is skipped.
     */
    private LocationParam lastParam;
    /**
     * Last failure code. It is read by scheduleNext and run, and passed to onLocationError
     * whenever a null location is notified; it is set to 0 by any successful fallback in
     * requestLocation.
     */
    private int errorCode;
    /**
     * Last location actually passed to the listener by handleLocation; the minDistance filter
     * measures new locations against it.
     */
    private QHLocation lastLocation;
    private Looper looper;

    QHLocationClientOption option;
    IQHLocationListener listener;
    Context context;
    private Handler handler;
    private boolean canceled = false;

    /**
     * Falls back to the manager's handlerThread looper when none is given. A Handler exists only
     * when some looper is found; without one, notifyLocation calls the listener directly on the
     * current thread.
     */
    LocationTask(IQHLocationListener listener, QHLocationClientOption option, QHLocationManager locationManager,
                 Looper looper) {
        this.listener = listener;
        this.option = option;
        this.locationManager = locationManager;
        context = locationManager.getContext();

        if (looper == null) {
            looper = locationManager.handlerThread.getLooper();
        }
        if (looper != null) {
            handler = new Handler(looper);
        }
        this.looper = looper;

        if (Util.isDebug()) {
            Util.d(option + "");
        }
    }

    /**
     * Returns true for every mode other than Hight_Accuracy. That result selects the stationary
     * threshold, the scheduling increment and which saving factors are used for the beacon and
     * hotspot similarity checks.
     */
    private boolean isHighAccuracyMode() {
        return option.getLocationMode() != QHLocationClientOption.LocationMode.Hight_Accuracy;
    }

    /**
     * The watchdog is created before the first post, so the first run can already check for a
     * recent fix. Exceptions from posting are printed and not rethrown.
     */
    public final void start() {
        if (!onceLocationMode) {
            if (option.isOpenGps()) {
                gpsWatchdog = new GpsMonitor(this, looper, locationManager);
            }
        }
        try {
            locationManager.getHandler().post(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (Util.isDebug()) {
            Util.d("LocationTask start, onceLocationMode=" + onceLocationMode);
        }
    }

    /**
     * Copies only the indoor flag onto the task's own option; other fields of the argument are
     * ignored.
     */
    public final void updateIndoorLoc(QHLocationClientOption locationInternalOption) {
        option.setIndoorLoc(locationInternalOption.isIndoorLoc());
    }

    /**
     * Has effect only when a watchdog exists. The new GPS interval is copied first, then
     * openGps(true) is called.
     */
    public final void updateGpsInterval(QHLocationClientOption locationInternalOption) {
        if (gpsWatchdog != null) {
            option.setGpsInterval(locationInternalOption.getGpsInterval());
            gpsWatchdog.openGps(true);
        }
    }

    /**
     * Already-posted runs stay queued on the handler and return at their canceled check. Dropping
     * the watchdog also makes isGpsActive false.
     */
    public final void stop() {
        canceled = true;
        if (gpsWatchdog != null) {
            gpsWatchdog.closeGps();
            gpsWatchdog = null;
        }
        Util.d("LocationTask close");
    }

    /**
     * Needs more than 10 consecutive stationary results when isHighAccuracyMode is true, and more
     * than 35 otherwise.
     */
    private boolean isStaticEnough() {
        if (isHighAccuracyMode()) {
            return staticCount > 10;
        } else {
            return staticCount > 35;
        }
    }

    /**
     * Example with interval 10000 and GPS active while moving: 7000 plus 20000 or 10000 gives
     * 27000 or 17000. With GPS off while moving and interval 2000, the delay becomes 3000, or
     * 23000 after error 30001.
     */
    private void scheduleNext() {
        if (onceLocationMode) {
            return;
        }
        if (canceled) {
            Util.d("locaiton task canceled");
            return;
        }

        long interval;
        // 保证减去扫描的时间耗费的实际interval的时间
        interval = option.getInterval() - 3000;
        if (interval < 0) {
            interval = 0;
        }

        // GPS active adds 20000 when stationary or when isHighAccuracyMode is true, and 10000
        // otherwise. The subtracted 3000 is kept in this branch.
        if (isGpsActive()) {
            if (isStaticEnough()) {
                interval += 20000;
            } else {
                if (isHighAccuracyMode()) {
                    interval += 20000;
                } else {
                    interval += 10000;
                }
            }
        } else {
            // With GPS off and a stationary device, the interval minus 3000 plus 20000 is used;
            // for example, 60000 gives 77000.
            if (isStaticEnough()) {
                interval += 20000;
            } else {
                // When GPS is off and the device is moving, the 3000 reduction is discarded and
                // the full interval is used, with a 3000 floor.
                interval = option.getInterval();
                if (interval < 3000) {
                    interval = 3000;
                }
                if (errorCode == 30001) {
                    interval += 20000;
                }
            }
        }
        // The delay never drops below the configured interval. When no increment was added, this
        // floor undoes the 3000 subtraction.
        if (interval < option.getInterval()) {
            interval = option.getInterval();
        }
        if (Util.isDebug()) {
            Util.d("schedule interval:" + interval);
        }
        try {
            // Posting to the same handler keeps every run on one thread, so the fields here are
            // only touched from that thread and from whichever thread calls onGpsLocation.
            locationManager.getHandler().postDelayed(this, (long) interval);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void run() {
        try {
            if (canceled) {
                Util.d("locaiton task canceled");
                return;
            }
            Util.d("run locaiton task");
            try {
                // The manager is started on every run; a failure there is printed and the scan
                // still proceeds.
                locationManager.start();
                if (!onceLocationMode) {
                    if (option.isOpenGps()) {
                        // The GPS reset window is one minute plus the configured GPS interval; for
                        // example, an interval of 5000 gives 65000 ms.
                        long time = 60000 + option.getGpsInterval();
                        if (gpsWatchdog != null && !gpsWatchdog.isRecentFix(time)) {
                            Util.d("gps reset");
                            // no recent fix, reopen the gps.
                            gpsWatchdog.openGps(true);
                        }
                    }
                }
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
            QHLocation location = null;
            try {
                final LocationParam param = new LocationParam();
                // A rapid change is requested only for the first scan, while lastParam is still
                // null.
                boolean rapidChange = (lastParam == null);
                // The latest-beacon snapshot is taken before the hotspot scan, so beaconsLike
                // later compares beacons seen before the scan with those seen after it.
                ConcurrentHashMap<String, Map<Long, QBeacon>> latestBeaconsTmp = getLatestBeacons2();
                locationManager.hotspotManager.getHotspots(param, rapidChange, option.getInterval(), option.isIndoorLoc());
                // 首先判断数据的可用性，如果已经判断为无效则不再进行其它操作
                if (!param.isValid()) {
                    // An invalid scan leaves location null, so handleLocation reports error 40000
                    // unless GPS is active.
                    errorCode = 40000;
                } else {
                    // 如果上一次定位时无法请求定位，但是热点相似度较高，直接返回。
                    if (errorCode == 30001 && (lastParam != null && param.like(lastParam, 0.99f, 0.99f))) {
                        // 不更新
                    } else {
                        // Stored before any request, so a failed request still updates the scan
                        // reference.
                        lastParam = param;
                        ConcurrentHashMap<String, Map<Long, QBeacon>> currentBeacons = getCurrentBeacons();
                        if (Util.isDebug()) {
                            Log.d("ibeacon", " -------------- beaconsLike currentBeacons size  =====  " + currentBeacons.size());
                        }

                        // 设置坐标类型
                        if ("WGS84".equals(option.getCoorType())) {
                            param.wgs84 = true;
                        } else {
                            param.wgs84 = false;
                        }

                        // 设置语言类型
                        param.language = option.getLanguage();

                        // When canceled here, location stays null, and notifyLocation drops the
                        // report because it also checks canceled.
                        if (canceled) {
                            Util.d("locaiton task canceled");
                        } else {
                            // stop the beacon scan after a delay and locate with the scanned beacons
                            if (isBeaconEnabled() && !isBeaconUnavailable()) {
                                locationManager.getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Util.isDebug()) {
                                            Util.d("ibeacon ---------- QBeaconManager.getInstance().stopScan()  ---------- ");
                                        }
                                        QBeaconManager.getInstance(context).stopScan();
                                        if (Util.isDebug()) {
                                            Util.d("ibeacon ---------- scan beacons do  loc  latest ======= " + getLatestBeacons2().isEmpty() + " ----- cur beacon 不空 ====== " + !getCurrentBeacons().isEmpty());
                                        }
                                        if (getLatestBeacons2().isEmpty() && !getCurrentBeacons().isEmpty()) {
                                            // It writes the beacons into the same param object
                                            // that lastParam refers to, after the main request has
                                            // used it.
                                            param.beacon = QBeaconManager.getInstance(context).getBeacons(getCurrentBeacons());
                                            QHLocation temp = requestLocation(param);
                                            if (Util.isDebug()) {
                                                Util.d("ibeacon ---------- scan param beacon =====" + " " + param.beacon);
                                            }
                                            notifyLocation(temp);
                                        }
                                    }
                                }, beaconScanDelay);
                            }

                            // Wifi没有明显变化，返回缓存位置
                            QHLocation lastcache = null;
                            // Defaults to true so that, with beacons off or absent, the indoor
                            // branch behaves as if beacons are unchanged.
                            boolean beaconsLike = true;
                            if (isBeaconEnabled() && !isBeaconUnavailable()) {
                                // Uses getSavingFactorBle when isHighAccuracyMode is true and
                                // getSavingFactorHighBle otherwise.
                                beaconsLike = param.beaconsLike(latestBeaconsTmp, currentBeacons, isHighAccuracyMode() ? option.getSavingFactorBle() : option.getSavingFactorHighBle());
                                if (Util.isDebug()) {
                                    Util.d("ibeacon -----------  beaconsLike  =======" + " " + beaconsLike);
                                }
                            }
                            // In indoor mode, a changed beacon set skips the cache. Otherwise this
                            // branch runs the same cache check as the non-indoor branch below.
                            if (option.isIndoorLoc()) {
                                if (!beaconsLike) {
                                    lastcache = null;
                                } else if (beaconsLike) {
                                    if (Util.isDebug()) {
                                        Util.d("ibeacon -----------  beaconsLike  true" + " " + " getCacheLocation ----------- ");
                                    }
                                    // This local lastParam shadows the field. It is the scan saved
                                    // with the manager's last network location, not the previous
                                    // run's scan.
                                    LocationParam lastParam = locationManager.getLastNetLocationParam();
                                    lastcache = locationManager.getLastNetLocation();
                                    if (lastParam != null && lastcache != null) {
                                        float nochangedFactor;
                                        // SavingFactorHigh is used before any location has been
                                        // delivered or when isHighAccuracyMode is false;
                                        // SavingFactor is used otherwise.
                                        if (lastLocation == null || !isHighAccuracyMode()) {
                                            nochangedFactor = option.getSavingFactorHigh();
                                        } else {
                                            nochangedFactor = option.getSavingFactor();
                                        }
                                        if (param.like(lastParam, nochangedFactor, nochangedFactor)) {
                                            // The cache stays valid for 86400000 ms (24 h), but
                                            // only 60000 ms for types 6 and 7; getCellLocation
                                            // produces type 7.
                                            long cacheEclapse = 86400000;
                                            if (lastcache.getType() == 6 || lastcache.getType() == 7) {
                                                cacheEclapse = 60000;
                                            }
                                            if (HotspotManager.getLocationElapsed(lastcache) < cacheEclapse) {
                                                if (Util.isDebug()) {
                                                    Util.d("wifi no changed");
                                                }
                                                // A reused cache entry gets a fresh time, and the
                                                // cached object itself becomes the result.
                                                lastcache.resetTime();
                                            } else {
                                                lastcache = null;
                                                if (Util.isDebug()) {
                                                    Util.d("cache outdate:" + cacheEclapse);
                                                }
                                            }
                                        } else {
                                            lastcache = null;
                                            if (Util.isDebug()) {
                                                Util.d("nochangedFactor:" + nochangedFactor);
                                            }
                                        }
                                    } else {
                                        lastcache = null;
                                    }
                                }
                            } else {
                                // Outside indoor mode, beaconsLike is not consulted; only hotspot
                                // similarity and cache age decide reuse.
                                if (Util.isDebug()) {
                                    Util.d("ibeacon -----------  beaconsLike  true" + " " + " getCacheLocation ----------- ");
                                }
                                LocationParam lastParam = locationManager.getLastNetLocationParam();
                                lastcache = locationManager.getLastNetLocation();
                                if (lastParam != null && lastcache != null) {
                                    float nochangedFactor;
                                    if (lastLocation == null || !isHighAccuracyMode()) {
                                        nochangedFactor = option.getSavingFactorHigh();
                                    } else {
                                        nochangedFactor = option.getSavingFactor();
                                    }
                                    if (param.like(lastParam, nochangedFactor, nochangedFactor)) {
                                        long cacheEclapse = 86400000;
                                        if (lastcache.getType() == 6 || lastcache.getType() == 7) {
                                            cacheEclapse = 60000;
                                        }
                                        if (HotspotManager.getLocationElapsed(lastcache) < cacheEclapse) {
                                            if (Util.isDebug()) {
                                                Util.d("wifi no changed");
                                            }
                                            lastcache.resetTime();
                                        } else {
                                            lastcache = null;
                                            if (Util.isDebug()) {
                                                Util.d("cache outdate:" + cacheEclapse);
                                            }
                                        }
                                    } else {
                                        lastcache = null;
                                        if (Util.isDebug()) {
                                            Util.d("nochangedFactor:" + nochangedFactor);
                                        }
                                    }
                                } else {
                                    lastcache = null;
                                }
                            }

                            // 如果附近有多个beacon，则不使用缓存
                            if ((currentBeacons.size() > 1 || latestBeaconsTmp.size() > 1) && lastcache != null && lastcache.getIndoorLocInfo() == null) {
                                lastcache = null;
                            }

                            if (lastcache == null) {
                                if (canceled) {
                                    Util.d("locaiton task canceled");
                                } else {
                                    // The result is saved with this param as the manager's last
                                    // network location, so the next run's cache check compares
                                    // against this scan.
                                    location = requestLocation(param);
                                    if (location != null) {
                                        locationManager.setLastNetLocation(location, param);
                                        if (location.hasAddress()) {
                                            // This is kept statically so that handleLocation can
                                            // borrow its address for later locations within 500 m.
                                            QHLocationManager.lastAddressLocation = location;
                                        }
                                    }
                                }
                            } else {
                                location = lastcache;
                            }
                        }
                    }
                }
                // While GPS fixes are recent, the scan result is not delivered; onGpsLocation
                // reports instead. The exception path below reports an error regardless of GPS
                // state.
                if (!isGpsActive()) {
                    handleLocation(location);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handleLocation(null);
            } finally {
                // Runs after both normal completion and exceptions in this block. The canceled
                // return at the top of run is outside this block, so cancellation ends the chain
                // there.
                if (onceLocationMode) {
                    stop();
                } else {
                    scheduleNext();
                }
            }
            if (Util.isDebug()) {
                try {
                    LocationManager manager = locationManager.locationManager;
                    Util.d("LocationManager status gps=" + manager.isProviderEnabled("gps") + ",network="
                                    + manager.isProviderEnabled("network")
                    );
                    Util.d("LocationManager status isNetAvailable=" + locationManager.hotspotManager.isNetAvailable()
                                    + ",isWifiEnable="
                                    + locationManager.hotspotManager.isWifiEnable()
                    );
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            stop();
        }
    }

    /**
     * Requires a watchdog, GPS enabled in the option, and an accepted fix younger than
     * getGpsTimeOut; for example, with a 20000 timeout, a fix 15 s ago counts.
     */
    private boolean isGpsActive() {
        boolean isGpsActive = false;
        if (gpsWatchdog != null) {
            long now = SystemClock.elapsedRealtime();
            if (option.isOpenGps() && (now - lastGpsTime) < option.getGpsTimeOut()) {
                isGpsActive = true;
            }
        }
        return isGpsActive;
    }

    /**
     * Fallback order: offline lookup for cell-only scans, then the network request, then offline
     * lookup for wifi scans unless the error is 30001, then the connected cell's own coordinates.
     * errorCode is reset to 0 by a successful network request and by the last two; null means every
     * source failed.
     */
    private QHLocation requestLocation(LocationParam param) {
        QHLocation l;
        // Fills in extra scan data before any lookup, so every fallback below sees the same
        // enlarged param.
        locationManager.hotspotManager.getMoreLocationParam(param, true);
        if (option.isOfflineLocationEnable()) {
            if (param.isCellOnly()) {
                l = getOfflineLocation(param);
                if (l != null) {
                    Util.d("offlineLocation cell");
                    return l;
                }
            }
        }

        if (locationManager.hotspotManager.isNetAvailable()) {
            // The timeout is set on a static field, so it applies to every HttpRequest2 user, not
            // only this request.
            HttpRequest2.timeoutMillis = option.getTimeout();
            LocationRequest task = new LocationRequest();
            l = task.requestLocation(param, option.getNeedAddress(), option.getUseIpLoc());
            if (l != null) {
                errorCode = 0;
                return l;
            }
            errorCode = task.errorCode;
        } else {
            // The code 20000 records that no network was available; a later successful fallback
            // resets it to 0.
            errorCode = 20000;
        }
        if (option.isOfflineLocationEnable()) {
            if (!param.isCellOnly() && errorCode != 30001) {
                l = getOfflineLocation(param);
                if (l != null) {
                    Util.d("offlineLocation wifi");
                    errorCode = 0;
                    return l;
                }
            }
        }

        if (param.connectedCell != null && param.connectedCell.isValidHotspot()) {
            l = getCellLocation(param);
            if (l != null) {
                Util.d("cdma location");
                errorCode = 0;
                return l;
            }
        }
        return null;
    }

    /**
     * Zero latitude or longitude is treated as no position, and any exception is printed and
     * yields null. Results carry type 7, which handleLocation excludes from offline-database
     * updates.
     */
    private static QHLocation getCellLocation(LocationParam param) {
        QHLocation loc = null;
        if (param.connectedCell != null) {
            try {
                double[] location = param.connectedCell.getLatLng();
                if (location != null && location.length > 1) {
                    double latitude = location[0], longitude = location[1];
                    if (latitude != 0 && longitude != 0) {
                        loc = new QHLocation(LocationManager.NETWORK_PROVIDER);
                        loc.setLatitude(latitude);
                        loc.setLongitude(longitude);
                        loc.setType(7);
                        loc.resetTime();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return loc;
    }

    /**
     * True only with indoor location on, Bluetooth on, and beacon support reported by the manager.
     */
    private boolean isBeaconEnabled() {
        QBeaconManager m = QBeaconManager.getInstance(context);
        return m != null && option.isIndoorLoc() && m.isBluetoothOn() && m.isSupportBeacon();
    }

    private boolean isBeaconUnavailable() {
        return QBeaconManager.getInstance(context) == null;
    }

    /**
     * Returns a new top-level map each call, empty when beacons are disabled. putAll copies
     * entries, so the inner maps are shared with the manager.
     */
    final ConcurrentHashMap<String, Map<Long, QBeacon>> getLatestBeacons2() {
        ConcurrentHashMap<String, Map<Long, QBeacon>> mLatestBeaconsTmp = new ConcurrentHashMap<String, Map<Long, QBeacon>>();
        if (isBeaconEnabled()) {
            if (!mLatestBeaconsTmp.isEmpty()) {
                mLatestBeaconsTmp.clear();
            }
            if (!isBeaconUnavailable()) {
                mLatestBeaconsTmp.putAll(QBeaconManager.getInstance(context).getLatestBeacons());
            }
            if (Util.isDebug()) {
                Log.d("ibeacon", " -------------- beaconsLike mLatestBeacons size =====  " + mLatestBeaconsTmp.size());
            }
        }
        return mLatestBeaconsTmp;
    }

    final ConcurrentHashMap<String, Map<Long, QBeacon>> getCurrentBeacons() {
        return isBeaconUnavailable() ? new ConcurrentHashMap<String, Map<Long, QBeacon>>() : QBeaconManager.getInstance(context).getCurBeacons();
    }

    /**
     * Builds keys as id, "@", then the coordinate type; an id "12345" with "GCJ02" gives
     * "12345@GCJ02", and a null type gives "12345@null".
     */
    private static List<String> toIdList(List<Hotspot> hotspots, String coorType) {
        List<String> idList = new ArrayList<String>();
        for (Hotspot hotspot : hotspots) {
            idList.add(hotspot.getId() + "" + "@" + coorType);
        }
        return idList;
    }

    /**
     * With a configured coordinate type there is one lookup; with none, GCJ02 is tried first and
     * WGS84 only if that finds nothing.
     */
    private QHLocation getOfflineLocation(LocationParam param) {
        QHLocation l;
        if (Util.isDebug()) {
            Util.d("getOfflineLocation:" + param);
        }
        boolean loc = false;

        if (locationManager.hotspotManager.getRecentGpsLocation(gpsMaxAge)) {
            loc = true;
        }

        String coorType = option.getCoorType();

        if (!loc) {
            if (coorType != null) {
                l = getOfflineLocationByCoor(param, coorType);
            } else {
                l = getOfflineLocationByCoor(param, "GCJ02");
                if (l != null) {
                    if (Util.isDebug()) {
                        Util.d("getOfflineLocation coorTypeGcj02 l = " + l);
                    }
                } else {
                    l = getOfflineLocationByCoor(param, "WGS84");
                    if (Util.isDebug()) {
                        Util.d("getOfflineLocation coorTypeWgs84 l = " + l);
                    }
                }
            }
        } else {
            if (Util.isDebug()) {
                Util.d("getOfflineLocation loc :" + loc);
            }
            l = null;
        }
        return l;
    }

    /**
     * Lookup keys use the requested coordinate type. A hit is rejected when a positive custom
     * accuracy is set and the reported accuracy exceeds it, and a hit without a coordinate type is
     * stamped with the requested one.
     */
    private QHLocation getOfflineLocationByCoor(LocationParam param, String coorType) {
        QHLocation l;
        List<String> wids = toIdList(param.wifi, coorType);
        List<String> cids = toIdList(param.cell, coorType);
        l = new QHLocation(LocationManager.NETWORK_PROVIDER);
        boolean get = locationManager.offlineLocation.getLocation(wids, cids, l, option.getNeedAddress());
        if (get) {
            if (option.getCustomAccuracy() > 0 && l.getAccuracy() > option.getCustomAccuracy()) {
                l = null;
            } else {
                l.resetTime();
                if (l.getCoorType() == null || l.getCoorType().length() <= 0) {
                    l.setCoorType(coorType);
                }
            }
        } else {
            l = null;
        }
        return l;
    }

    /**
     * NaN coordinates become error 40009. setLastKnowLocation is called even for locations that
     * the minDistance filter later drops.
     */
    private void handleLocation(QHLocation location) {
        try {
            if (location == null) {
                notifyLocation(null);
            } else if (Double.isNaN(location.getLatitude()) || Double.isNaN(location.getLongitude())) {
                errorCode = 40009;
                notifyLocation(null);
            } else {
                if (option.getNeedAddress() && !location.hasAddress()) {
                    if (QHLocationManager.lastAddressLocation != null) {
                        if (QHLocationManager.lastAddressLocation.distanceTo(location) < 500) {
                            location.setAddress(QHLocationManager.lastAddressLocation.getAddress());
                        }
                    }
                }
                locationManager.setLastKnowLocation(location);
                // Starting from Integer.MAX_VALUE makes the first location always pass the
                // distance filter and the offline update check.
                double dist = Integer.MAX_VALUE;
                if (lastLocation != null) {
                    dist = (lastLocation == location) ? 0 : location.distanceTo(lastLocation);
                    if (Util.isDebug()) {
                        Util.d("distance to last location:" + dist);
                    }
                }
                // GPS fixes bypass the filter. For example, with minDistance 50, a network result
                // 30 m from lastLocation is dropped, and lastLocation stays put so later moves add
                // up against it.
                if (location.isGps() || dist >= option.getMinDistance()) {
                    lastLocation = location;
                    notifyLocation(location);
                } else if (Util.isDebug()) {
                    Util.d("discard notify location: distance=" + dist + ", minDistance="
                                    + option.getMinDistance()
                    );
                }
                // This updates the offline database when the location moved more than 20 m, is not
                // of type 6 or 7, and the current scan is at most 7000 ms old, pairing that scan
                // with this location.
                if (dist > 20 && location.getType() != 6 && location.getType() != 7) {
                    if (option.isOfflineLocationEnable()) {
                        if (lastParam != null
                                && SystemClock.elapsedRealtime() - lastParam.timeStamp <= 7000) {
                            String coorType = location.getCoorType();
                            List<String> wids = toIdList(lastParam.wifi, coorType);
                            List<String> cids = toIdList(lastParam.cell, coorType);

                            if (Util.isDebug()) {
                                Util.d("update offlineLocaiton");
                            }
                            locationManager.offlineLocation.update(wids, cids, location);
                        }
                    }
                }

                boolean stat = false;
                // Comparing with the oldest of up to five entries means slow drift over several
                // results still resets staticCount once it passes 20 m.
                if (!recentLocations.isEmpty()) {
                    QHLocation l = recentLocations.getFirst();
                    dist = (location == l) ? 0 : location.distanceTo(l);
                    if (!(dist > 20)) {
                        stat = true;
                    }
                }
                int gpsAvailable = 5;
                if (recentLocations.size() >= gpsAvailable) {
                    recentLocations.removeFirst();
                }
                recentLocations.addLast(location);
                if (stat) {
                    staticCount++;
                    if (Util.isDebug()) {
                        Util.d("staticCount=" + staticCount);
                    }
                } else {
                    staticCount = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * canceled is checked at post time only, so a report posted just before stop() still reaches
     * the listener. errorCode is read when the posted runnable runs.
     */
    final void notifyLocation(final QHLocation location) {
        try {
            if (canceled) {
                return;
            }
            if (Util.isDebug()) {
                Util.d(
                                "beacon notifyReceivedLocation: " + location + ",errorCode:" + errorCode);
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (location != null) {
                                listener.onReceiveLocation(location);
                            } else {
                                listener.onLocationError(errorCode);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                if (location != null) {
                    listener.onReceiveLocation(location);
                } else {
                    listener.onLocationError(errorCode);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A null coordinate type converts only when the operator MCC is 460, or, with MCC 0, when the
     * fix lies in a fixed latitude and longitude box. "GCJ02" always converts, and any other type
     * keeps WGS84.
     */
    final void onGpsLocation(Location location, int satellites) {
        QHLocation la = new QHLocation(location.getProvider());
        la.set(location);
        la.setCoorType("WGS84");
        QHLocation l = null;
        String coorType = option.getCoorType();
        boolean accept;
        if ("GCJ02".equals(coorType)) {
            accept = true;
        } else if (coorType == null) {
            int mcc = locationManager.hotspotManager.getMcc();
            if (mcc != 0) {
                accept = (mcc == 460);
            } else {
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                // For example, lat 10, lon 150 fails the box because lon is above 137.8347, so the
                // fix stays WGS84.
                accept = !(lon < 72.004) && !(lon > 137.8347) && !(lat < 0.8293) && !(lat > 55.8271);
            }
        } else {
            accept = false;
        }
        if (accept) {
            // If conversion fails, the fix is dropped entirely, and lastGpsTime is not updated.
            if (InnLooperThread.convertToGcj02(la)) {
                l = la;
            }
        } else {
            l = la;
        }
        if (l != null) {
            lastGpsTime = SystemClock.elapsedRealtime();
            l.setSatellites(satellites);
            // GPS fixes get type 1, which keeps them eligible for the offline-database update in
            // handleLocation.
            l.setType(1);
            handleLocation(l);
        }
    }
}
