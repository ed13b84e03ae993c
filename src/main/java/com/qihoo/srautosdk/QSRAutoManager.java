/*
 * Turns motion-recognition updates into activity and place events for registered listeners. The
 * recognition engine calls activityListener, which keeps a newest-first history of activity-type
 * changes, may infer a parked-car place from that history, and asks the tracker for a location
 * fix. It also re-requests fixes while moving, at intervals set by the distance to favorite
 * places. Fixes come back through placeLocationListener or movingLocationListener, which attach
 * coordinates, address and indoor data, notify listeners and run detectUserPlace. detectUserPlace
 * keeps currentPlace as an entered or exited place. lastRequestTime throttles requests, and beacon
 * data is passed on only while it is at most two minutes old.
 */
package com.qihoo.srautosdk;

import android.content.Context;
import android.location.Location;

import com.qihoo.activityrecog.QActivityRecognition;
import com.qihoo.activityrecog.QDetectedResult;
import com.qihoo.activityrecog.QFavoritePlace;
import com.qihoo.activityrecog.QMotionActivity;
import com.qihoo.activityrecog.QUserPlace;
import com.norbelix.mobile.lbs.location.QHLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton; the context given to the first getInstance call is the one kept for
 * every later use.
 */
public class QSRAutoManager {

    /**
     * onUserActivityChanged gets the state codes from the latest non-empty recognition update.
     * onUserActivityUpdated gets each raw update list. onUserPlaceChanged gets parked-car and
     * tracked places that pass minConfidence, plus enter and exit events from detectUserPlace,
     * which are not filtered by confidence.
     */
    public interface QSRAutoListener {
        void onUserActivityChanged(QMotionActivity activity, int state, int substate);
        void onUserActivityUpdated(List<QMotionActivity> activities);
        void onUserPlaceChanged(QUserPlace place);
    }

    private static QSRAutoManager instance = null;

    private Context context;

    /**
     * Newest entry is at index 0, and only changes of type are stored, so neighbouring entries
     * never share a type; type 0 is never stored.
     */
    private List<QMotionActivity> activityHistory = new ArrayList<QMotionActivity>();

    /**
     * Last place entered or exited; null until detectUserPlace restores one from history or
     * creates one.
     */
    private QUserPlace currentPlace = null;

    private QActivityRecognition activityRecognition;

    /**
     * Copied from the most recent non-empty recognition update and handed to listeners with each
     * activity change.
     */
    private int stateCode = 0;
    private int subStateCode = 0;

    /**
     * Wall-clock time of the last tracker request; onMoving compares against it before sending
     * another.
     */
    private long lastRequestTime = 0;

    private ActivityTracker tracker;

    /**
     * A set, so registering the same listener twice has no effect; the first addition starts
     * tracking and emptying it stops tracking.
     */
    private Set<QSRAutoListener> listeners = new HashSet<QSRAutoListener>();

    private JSONArray beaconInfo = new JSONArray();

    /**
     * Time of the last setBeaconInfo call, used by getBeaconInfo to expire the cached array.
     */
    private long beaconInfoTime = 0;

    /**
     * Places resolved in placeLocationListener reach listeners only when their confidence is at
     * least this value; no range is enforced on it.
     */
    private int minConfidence = 60;

    /**
     * If QActivityRecognition.getInstance throws, activityRecognition stays null; setDebug and
     * unregisterListener check for null, the other uses do not.
     */
    private QSRAutoManager(Context context) {
        this.context = context;
        try {
            activityRecognition = QActivityRecognition.getInstance(context);
        }catch (Exception e) {

        }
    }

    public static QSRAutoManager getInstance(Context context) {
        if (instance == null) {
            instance = new QSRAutoManager(context);
        }

        return instance;
    }

    /**
     * On the first listener, the engine callback is attached and a new tracker is created, with
     * its worker started before its monitor. A failure while starting still lets the listener be
     * added, but a failure in setListener skips the add.
     */
    public void registerListener(QSRAutoListener listener) {
        if (listener == null) {
            return;
        }
        try{
            if (listeners.isEmpty()) {
                activityRecognition.setListener(activityListener);
                tracker = new ActivityTracker(context);
                try {
                    tracker.worker.start();
                    tracker.monitor.startMonitoring();
                }catch (Exception e) {

                }
            }
            listeners.add(listener);
        }catch(Exception e){

        }
    }

    /**
     * When the set becomes empty, the engine is released and the tracker's worker and monitor are
     * stopped. Removing a listener that was never added, while the set is empty, runs this
     * shutdown again.
     */
    public void unregisterListener(QSRAutoListener listener) {
        try{
            listeners.remove(listener);
            if (listeners.isEmpty()) {
                if (activityRecognition != null){
                    activityRecognition.release();
                }
                if (tracker != null) {
                    tracker.worker.stop();
                    tracker.monitor.stopMonitoring();
                }
            }
        }catch (Exception e){

        }
    }

    public int getAllowedMinConfidence() {
        return minConfidence;
    }

    public void setAllowedMinConfidence(int confidence) {
        minConfidence = confidence;
    }

    public void setDebug(boolean debug) {
        if (activityRecognition != null) {
            activityRecognition.setDebug(debug);
        }
    }

    public boolean hasPairedCarBluetooth() {
        return activityRecognition.hasPairedCarBluetooth();
    }

    private QActivityRecognition.QActivityResultListener activityListener = new QActivityRecognition.QActivityResultListener() {

        // Drives the activity pipeline from the first activity of each non-empty update.
        @Override
        public void onRecognitionUpdate(List<QMotionActivity> activities, int stateCode,
                int subStateCode) {
            // An empty update changes nothing, not even the stored state codes.
            if (!activities.isEmpty()) {
                QSRAutoManager.this.stateCode = stateCode;
                QSRAutoManager.this.subStateCode = subStateCode;
                QMotionActivity activity = activities.get(0);
                // Runs before addUserActivity so the parked-car scan sees the history as it was
                // before this activity is added.
                detectParkedCar(activity);
                // A new type triggers a location request. A repeated moving type instead calls
                // onMoving with history[0], the stored first activity of the current run. For
                // example, with history [4, 3] and a new type 4, onMoving gets the stored type-4
                // entry.
                if (addUserActivity(activity)) {
                    onUserActivityChanged(activity);
                }
                else if (isMoving(activity) && !activityHistory.isEmpty()) {
                    activity = activityHistory.get(0);
                    onMoving(activity);
                }
                // The full list goes to listeners after every non-empty update, whether or not the
                // type changed.
                onUserActivityUpdated(activities);
            }
        }

        @Override
        public void onBeaconInfoUpdate(JSONArray info) {
            setBeaconInfo(info);
        }

    };

    /**
     * Returns true only when the activity was inserted at the front. For example, with history [3,
     * 6], a type 3 returns false, while a type 4 gives [4, 3, 6] and returns true.
     */
    private boolean addUserActivity(QMotionActivity activity){
        if(activity.getType() == 0){
            return false;
        }
        if(activityHistory.isEmpty()){
            activityHistory.add(0, activity);
            return true;
        }else{
            int lastActivityType = activityHistory.get(0).getType();
            if(activity.getType() != lastActivityType){
                activityHistory.add(0, activity);
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * Treats every type except 0 and 1 as moving.
     */
    private boolean isMoving(QMotionActivity activity) {
        int type = activity.getType();
        return type != 0 && type != 1;
    }

    /**
     * Acts only for a type-3 activity. It walks the history newest-first, counting type-15 and
     * type-0 entries, passing over type 1, and stopping at any other type. At the first type-6
     * entry it reports a parked-car place, then stops.
     */
    private void detectParkedCar(QMotionActivity activity) {
        if (activity.getType() == 0
            || activity.getType() != 3) {
            return;
        }
        List<QMotionActivity> twList = new ArrayList<QMotionActivity>();
        List<QMotionActivity> stList = new ArrayList<QMotionActivity>();
        for (int i = 0; i < activityHistory.size(); i++) {
            QMotionActivity past = activityHistory.get(i);
            int type = past.getType();
            if (type == 6) {
                int placeType = QUserPlace.kPlaceParkedCar;
                int placeConfidence = 75;
                // Base confidence is 75, or the average when both confidences are at least 80. For
                // example, a past 90 and a current 84 give 87; one type-15 entry in between, with
                // current below 90, gives 77.
                if (past.getConfidence() >= 80 && activity.getConfidence() >= 80) {
                    placeConfidence = (past.getConfidence() + activity.getConfidence()) / 2;
                }
                if (twList.size() > 0 && activity.getConfidence() < 90) {
                    placeConfidence -= twList.size() * 10;
                }
                if (stList.size() > 0 && activity.getConfidence() < 90) {
                    placeConfidence -= 5;
                }
                // The time gap is checked against the entry just newer than the type-6 one, and
                // only when the type-6 entry is at index 2 or later; a gap over 3,600,000 ms sets
                // confidence to 50.
                if (i - 1 > 0) {
                    long time = activityHistory.get(i - 1).getTime();
                    if (activity.getTime() - time > 3600000L) {
                        activityRecognition.writeLog("Exception: The time from driving end to walking begin is too long.");
                        placeConfidence = 50;
                    }
                }
                long time = activity.getTime();
                Location location = activity.getLocation();
                if (location == null) {
                    placeConfidence = 50;
                }
                // Listeners are not told directly; onUserPlaceChanged sends the place through the
                // tracker, so it reaches them only via placeLocationListener.
                QUserPlace place = new QUserPlace(placeType, placeConfidence, time, location);
                onUserPlaceChanged(place);
                break;
            }
            else if (type == 15) {
                twList.add(past);
            }
            else if (type == 0) {
                stList.add(past);
            }
            else if (type != 1) {
                break;
            }
        }
    }

    /**
     * Requests a fresh fix for a new activity; the answer arrives in placeLocationListener's
     * activity branch, which notifies listeners.
     */
    private void onUserActivityChanged(QMotionActivity activity) {
        tracker.track(activity, getBeaconInfo(), placeLocationListener);
        lastRequestTime = System.currentTimeMillis();
    }

    /**
     * Proceeds only for type 3 or while a place is entered. The nearest favorite place sets the
     * wait between fixes: under 60 m gives 90 s; under 120 m gives 30 s (90 s for type 15); under
     * 200 m gives 60 s. Beyond that it waits 120 s, but only while a place is entered, and
     * otherwise sends no request.
     */
    private void onMoving(QMotionActivity activity) {
        if(activity.getType() != 3 && (currentPlace == null ||currentPlace.getStatus() == QUserPlace.kStatusExit)){
            return;
        }
        int minDistance = 10000;
        // Without a location the distance stays at 10000, so only the entered-place rule can yield
        // an interval.
        if (activity.getLocation() != null) {
            List<QFavoritePlace> favoritePlaces = QSRAutoHistory.getInstance(context).queryFavoritePlaces();
            for (QFavoritePlace favoritePlace : favoritePlaces) {
                QUserPlace place = favoritePlace.getPlace();
                if (place.getLocation() != null) {
                    int distance = (int) BasicRec.getDistance(activity.getLocation(), place.getLocation());
                    if (distance < minDistance) {
                        minDistance = distance;
                    }
                }
            }
        }
        long minInterval = -1;
        if (minDistance < 60) {
            minInterval = 90000L;
        }else if (minDistance < 120) {
            if(activity.getType() != 15) {
                minInterval = 30000L;
            }else{
                minInterval = 90000L;
            }
        }
        else if (minDistance < 200) {
            minInterval = 60000L;
        }else if(currentPlace != null && currentPlace.getStatus() != QUserPlace.kStatusExit){
            minInterval = 120000L;
        }

        if(minInterval == -1) {
            return;
        }

        // Only types 3, 4 and 15 send requests. For example, type 4 at 150 m with the last request
        // 70 s ago exceeds 60 s, so a fix is requested.
        if (activity.getType() == 3
            || activity.getType() == 4
            || activity.getType() == 15) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastRequestTime >= minInterval) {
                tracker.track(activity, getBeaconInfo(), movingLocationListener);
                lastRequestTime = currentTime;
            }
        }
    }

    private void onUserActivityUpdated(List<QMotionActivity> activities) {
        for (QSRAutoListener listener : listeners) {
            listener.onUserActivityUpdated(activities);
        }
    }

    /**
     * Resets the throttle too, so onMoving waits a full interval after any place request.
     */
    private void onUserPlaceChanged(QUserPlace place) {
        tracker.track(place, getBeaconInfo(), placeLocationListener);
        lastRequestTime = System.currentTimeMillis();
    }

    /**
     * Returns the cached array only within 120,000 ms of the last set, otherwise a new empty
     * array. For example, data set 130 s ago yields an empty array.
     */
    public JSONArray getBeaconInfo() {
        if (System.currentTimeMillis() - beaconInfoTime > 120000L) {
            return new JSONArray();
        }
        return beaconInfo;
    }

    public void setBeaconInfo(JSONArray beaconInfo) {
        this.beaconInfo = beaconInfo;
        beaconInfoTime = System.currentTimeMillis();
    }

    private QRequest.QReqLocListener movingLocationListener = new QRequest.QReqLocListener() {

        // Handles fixes for ongoing movement. Non-activity results are ignored, and listeners get
        // no activity event here; the fix only feeds detectUserPlace.
        @Override
        public void onLocationResponse(QDetectedResult result, QHLocation location,
                int locationType, String indoorLocation, String indoorPOI) {
            if(result.getCategory() != 0) return;
            QMotionActivity activity = (QMotionActivity)result;
            // A non-empty indoor location takes priority over the outdoor fix for the activity's
            // coordinates.
            if (indoorLocation != null && !indoorLocation.isEmpty()) {
                activity.setLocation(getLocationInfo(indoorLocation));
            }
            else if (location != null) {
                activity.setLocation(getLocationInfo(location));
            }
            if (location != null && location.getAddress() != null) {
                activity.setAddress(location.getAddress().toJson().toString());
            }
            if (indoorLocation != null && !indoorLocation.isEmpty()) {
                activity.setIndoorLocation(indoorLocation);
            }
            if (indoorPOI != null && !indoorPOI.isEmpty()) {
                activity.setIndoorPOI(indoorPOI);
            }
            detectUserPlace(activity, locationType);
            if (activityRecognition.isDebug() && activity.getLocation() != null){
                Location loc = activity.getLocation();
                activityRecognition.writeLog("Moving, longitude: " + loc.getLongitude() + ", latitude: " + loc.getLatitude() + ", accuracy: " + loc.getAccuracy());
            }
        }

    };

    private QRequest.QReqLocListener placeLocationListener = new QRequest.QReqLocListener() {

        @Override
        public void onLocationResponse(QDetectedResult result, QHLocation location,
                int locationType, String indoorLocation, String indoorPOI) {
            if(result.getCategory() == 1){
                QUserPlace place = (QUserPlace)result;
                // A place arriving without coordinates gets 50. An indoor fix raises it to 76.
                // Otherwise an outdoor fix gives 70 (50 for a parked car), plus 10 when accuracy
                // is between 0 and 60 m. For example, a parked car with an outdoor fix of 30 m
                // accuracy gets 60, which passes the default threshold.
                if(place.getLocation() == null){
                    place.setConfidence(50);
                }
                if (place.getLocation() == null && indoorLocation != null && !indoorLocation.isEmpty()) {
                    place.setLocation(getLocationInfo(indoorLocation));
                    place.setConfidence(76);
                }
                if (place.getLocation() == null && location != null) {
                    Location loc = getLocationInfo(location);
                    place.setLocation(loc);
                    int confidence = place.getType() != QUserPlace.kPlaceParkedCar ? 70 : 50;
                    if (loc.getAccuracy() > 0 && loc.getAccuracy() < 60) {
                        confidence += 10;
                    }
                    place.setConfidence(confidence);
                }
                // Places below minConfidence are dropped with no callback.
                if(place.getConfidence() >= minConfidence) {
                    if (location != null && location.getAddress() != null) {
                        place.setAddress(location.getAddress().toJson().toString());
                    }
                    if (indoorLocation != null && !indoorLocation.isEmpty()) {
                        place.setIndoorLocation(indoorLocation);
                    }
                    if (indoorPOI != null && !indoorPOI.isEmpty()) {
                        place.setIndoorPOI(indoorPOI);
                    }
                    for (QSRAutoListener listener : listeners) {
                        listener.onUserPlaceChanged(place);
                    }
                    if(activityRecognition.isDebug() && place.getLocation() != null){
                        Location loc = place.getLocation();
                        activityRecognition.writeLog("Place Changed, longitude: " + loc.getLongitude() + ", latitude: " + loc.getLatitude() + ", accuracy: " + loc.getAccuracy());
                    }
                }
            }else if (result.getCategory() == 0){
                QMotionActivity activity = (QMotionActivity)result;
                if (activity.getLocation() == null && indoorLocation != null && !indoorLocation.isEmpty()) {
                    activity.setLocation(getLocationInfo(indoorLocation));
                }
                // Only an activity without coordinates takes the outdoor fix. Accuracy worse than
                // 300 m costs 30 and worse than 100 m costs 10, with a floor of 50. For example,
                // 75 at 350 m becomes 45, raised to 50.
                if (activity.getLocation() == null && location != null) {
                    Location loc = getLocationInfo(location);
                    activity.setLocation(loc);
                    int confidence = activity.getConfidence();
                    if(loc.getAccuracy() > 300) confidence -= 30;
                    else if(loc.getAccuracy() > 100) confidence -= 10;
                    activity.setConfidence(confidence >= 50 ? confidence : 50);
                }
                if (location != null && location.getAddress() != null) {
                    activity.setAddress(location.getAddress().toJson().toString());
                }
                if (indoorLocation != null && !indoorLocation.isEmpty()) {
                    activity.setIndoorLocation(indoorLocation);
                }
                if (indoorPOI != null && !indoorPOI.isEmpty()) {
                    activity.setIndoorPOI(indoorPOI);
                }
                // Listeners hear of the activity before detectUserPlace, so an activity change is
                // reported ahead of any enter or exit it causes.
                for (QSRAutoListener listener : listeners) {
                    listener.onUserActivityChanged(activity, stateCode, subStateCode);
                }
                detectUserPlace(activity, locationType);
                if(activityRecognition.isDebug() && activity.getLocation() != null){
                    Location loc = activity.getLocation();
                    activityRecognition.writeLog("Activity Changed, longitude: " + loc.getLongitude() + ", latitude: " + loc.getLatitude() + ", accuracy: " + loc.getAccuracy());
                }
            }
        }
    };

    /**
     * Needs both latitude and longitude keys and gives a fixed 10 m accuracy. It returns null if
     * either key is missing or the JSON fails to parse.
     */
    private Location getLocationInfo(String indoorLocation) {
        try {
            JSONObject json = new JSONObject(indoorLocation);
            if (json.has("latitude") && json.has("longitude")) {
                Location loc = new Location("");
                loc.setLatitude(json.getDouble("latitude"));
                loc.setLongitude(json.getDouble("longitude"));
                loc.setAccuracy(10);
                return loc;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Copies coordinates and accuracy into a platform Location with an empty provider name.
     */
    private Location getLocationInfo(QHLocation location) {
        if (location == null) {
            return null;
        }
        Location loc = new Location("");
        loc.setLongitude(location.getLongitude());
        loc.setLatitude(location.getLatitude());
        loc.setAccuracy(location.getAccuracy());
        return loc;
    }

    /**
     * && binds tighter than ||, so a located type-6 activity passes at any accuracy, while other
     * types need accuracy of 100 m or better.
     */
    private void detectUserPlace(QMotionActivity activity, int locationType) {
        if(activity.getLocation() == null || activity.getType() != 6 && activity.getLocation().getAccuracy() > 100.0f){
            return;
        }
        // After a restart, the last saved place is reused only if the activity is within 90 m of
        // it.
        if (currentPlace == null) {
            QSRAutoHistory history = QSRAutoHistory.getInstance(context);
            QUserPlace place = history.getLastPlace();
            if (place != null) {
                if (BasicRec.isWithinDistance(place.getLocation(), 90.0, activity.getLocation())) {
                    currentPlace = place;
                    if(activityRecognition.isDebug()){
                        activityRecognition.writeLog("Load last place, type: " + place.getType());
                    }
                }
            }
        }
        boolean isEntering = false;
        boolean isExiting = false;
        // With no current place, any type except 6 is a candidate entry.
        if (currentPlace == null && activity.getType() != 6) {
            isEntering = true;
        }
        else if (!BasicRec.isInPlace(currentPlace, activity)
            && activity.getType() != 6){
            // Leaving an entered home or office is ignored while within 90 m of a matching
            // favorite. That radius grows by half the fix accuracy for each matching favorite
            // checked.
            if ((currentPlace.getType() == QUserPlace.kPlaceHome || currentPlace.getType() == QUserPlace.kPlaceOffice)
                && currentPlace.getStatus() == QUserPlace.kStatusEnter) {
                List<QFavoritePlace> favoritePlaces = QSRAutoHistory.getInstance(context).queryFavoritePlaces();
                double maxDistance = 90.0;
                for (QFavoritePlace favoritePlace : favoritePlaces) {
                    QUserPlace place = favoritePlace.getPlace();
                    if (BasicRec.isSamePlace(currentPlace, place)) {
                        maxDistance += activity.getLocation().getAccuracy() / 2.0f;
                        if (BasicRec.isWithinDistance(place.getLocation(), maxDistance, activity.getLocation())) {
                            return;
                        }
                    }
                }
                // An entry also needs an address on the activity, while an exit follows whenever
                // the current place is entered.
                isEntering = activity.getAddress() != null;
                isExiting = currentPlace.getStatus() == QUserPlace.kStatusEnter;
            }else if (currentPlace.getStatus() == QUserPlace.kStatusEnter) {
                // Other entered places tolerate 90 m, or 180 m when the fix's location type maps
                // to the same place type.
                int type = BasicRec.getPlaceType(locationType);
                if (BasicRec.isWithinDistance(currentPlace.getLocation(), 90.0, activity.getLocation())) {
                    return;
                }
                else if (type == currentPlace.getType()
                        && BasicRec.isWithinDistance(currentPlace.getLocation(),
                                180.0, activity.getLocation())) {
                    return;
                }
                isEntering = activity.getAddress() != null;
                isExiting = currentPlace.getStatus() == QUserPlace.kStatusEnter;
            }else {
                isEntering = activity.getAddress() != null;
                isExiting = currentPlace.getStatus() == QUserPlace.kStatusEnter;
            }
        }
        else if (activity.getType() == 6 && currentPlace != null
                && currentPlace.getStatus() == QUserPlace.kStatusEnter) {
            isEntering = false;
            isExiting = true;
        }

        long currentTime = System.currentTimeMillis();
        // The exited copy keeps type and confidence but takes the current time, location and
        // address. currentPlace is replaced even when the event is withheld for an unknown type or
        // the distance check.
        if (isExiting) {
            boolean isValid = true;
            double distance = BasicRec.getDistance(currentPlace.getLocation(), activity.getLocation());
            if(distance > 5000){
                isValid = false;
                activityRecognition.writeLog("Far away from last Place");
            }
            // 当前点与退出点距离 > 5000 异常
            currentPlace = new QUserPlace(currentPlace.getType(), currentPlace.getConfidence(), currentTime, activity.getLocation(), activity.getAddrJSONString(), activity.getIndoorLocation(), activity.getIndoorPOI());
            currentPlace.setStatus(QUserPlace.kStatusExit);
            if(currentPlace.getType() != QUserPlace.kPlaceUnknown && isValid){
                for (QSRAutoListener listener : listeners) {
                    listener.onUserPlaceChanged(currentPlace);
                }
            }
            if(activityRecognition.isDebug() && activity.getLocation() != null){
                Location loc = activity.getLocation();
                activityRecognition.writeLog("Exit Place, longitude: " + loc.getLongitude() + ", latitude: " + loc.getLatitude() + ", accuracy: " + loc.getAccuracy());
            }
        }
        // Runs after any exit in the same call, so an exit and a new entry can both be reported.
        // For example, leaving home with an office location type reports exit home, then enter
        // office.
        if (isEntering) {
            int placeType = BasicRec.getPlaceType(locationType);
            int placeConfidence = 60;
            List<QFavoritePlace> favoritePlaces = QSRAutoHistory.getInstance(context).queryFavoritePlaces();
            for (QFavoritePlace favoritePlace : favoritePlaces) {
                QUserPlace place = favoritePlace.getPlace();
                // The first matching favorite within 90 m fills an unknown type or forces home;
                // other known types are kept.
                if (BasicRec.matchesPlace(activity, place)) {
                    double distance = 90.0;
                    if (BasicRec.isWithinDistance(place.getLocation(), distance, activity.getLocation())) {
                        if (placeType == QUserPlace.kPlaceUnknown) {
                            placeType = place.getType();
                        } else if (place.getType() == QUserPlace.kPlaceHome) {
                            placeType = QUserPlace.kPlaceHome;
                        }
                        break;
                    }
                }
            }
            if (placeType == QUserPlace.kPlaceHome) {
                placeConfidence = 85;
            }
            else if (placeType == QUserPlace.kPlaceOffice) {
                placeConfidence = 80;
            }
            // An indoor location sets confidence to 80 for any type, lowering home from 85.
            if (activity.getIndoorLocation() != null && !activity.getIndoorLocation().isEmpty()) {
                placeConfidence = 80;
            }
            // An unknown type creates no place, so currentPlace keeps whatever state it had,
            // possibly just exited.
            if(placeType == QUserPlace.kPlaceUnknown) {
                return;
            }
            currentPlace = new QUserPlace(placeType, placeConfidence, currentTime, activity.getLocation(), activity.getAddrJSONString(), activity.getIndoorLocation(), activity.getIndoorPOI());
            currentPlace.setStatus(QUserPlace.kStatusEnter);
            for (QSRAutoListener listener : listeners) {
                listener.onUserPlaceChanged(currentPlace);
            }
            if(activityRecognition.isDebug() && activity.getLocation() != null){
                Location loc = activity.getLocation();
                activityRecognition.writeLog("Enter Place, longitude: " + loc.getLongitude() + ", latitude: " + loc.getLatitude() + ", accuracy: " + loc.getAccuracy());
            }
        }
    }


}
