/*
 * A sticky Android service that configures a shared recognition manager from intent extras or
 * stored default SharedPreferences, listens for activity and place changes, records them in a
 * history and rebroadcasts them as intents limited to the app's own package. Each start command
 * applies configuration through init, asks for fetched favorite locations while none are cached,
 * then answers favorite-place or estimated-destination requests. Favorite places come from merging
 * history results with the fetched locations. On every activity change the service looks for a
 * favorite place near the user and, inside a weekday time window, picks a paired next place as the
 * estimated destination. Each config setter persists its value, so later starts without extras
 * reuse it.
 */
package com.qihoo.srautosdk;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.qihoo.activityrecog.QFavoritePlace;
import com.qihoo.activityrecog.QMotionActivity;
import com.qihoo.activityrecog.QUserPlace;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class QSRAutoService extends Service{
	
	/**
	 * Used both as a cached SharedPreferences flag in hasCar and as the boolean extra of the
	 * favorite-place reply.
	 */
	public final static String VALUE_HAS_CAR = "com.qihoo.srautosdk.has_car";
	
	/**
	 * Each REQUEST action handled in onStartCommand is answered by a broadcast with the matching
	 * RESPONSE action and data extra.
	 */
	public final static String REQUEST_FAVORITE_PLACE = "com.qihoo.srautosdk.intent.QUERY_FAVORITE_PLACE";
	public final static String FAVORITE_PLACE_RESPONSE = "com.qihoo.srautosdk.intent.FAVORITE_PLACE_RESULT";	
	public final static String FAVORITE_PLACE = "com.qihoo.srautosdk.favorite_place";
	
	public final static String REQUEST_ESTIMATED_DESTINATION = "com.qihoo.srautosdk.intent.GET_ESTIMATED_DESTINATION";
	public final static String ESTIMATED_DESTINATION_RESPONSE = "com.qihoo.srautosdk.intent.ESTIMATED_DESTINATION_RESULT";
	public final static String ESTIMATED_DESTINATION = "com.qihoo.srautosdk.estimated_destination";
	
	/**
	 * Broadcast on every activity change with the activity under ACTIVITY_STATE and, for
	 * listener-driven updates, pitch and roll as int extras.
	 */
	public final static String ACTIVITY_UPDATE = "com.qihoo.srautosdk.intent.ACTIVITY_STATE_UPDATE";
	public final static String ACTIVITY_STATE = "com.qihoo.srautosdk.activity_state";
	public final static String PITCH_ANGLE = "com.qihoo.srautosdk.pitch_angle";
	public final static String ROLL_ANGLE = "com.qihoo.srautosdk.roll_angle";
	public final static String USER_PLACE_UPDATE = "com.qihoo.srautosdk.intent.USER_PLACE_UPDATE";
	public final static String USER_PLACE = "com.qihoo.srautosdk.user_place";
	
	public static final String ACTIVITY_UPDATE_DEBUG = "com.qihoo.srautosdk.intent.ACTIVITY_STATE_UPDATE_DEBUG";
	public static final String ACTIVITY_STATE_DEBUG = "com.qihoo.srautosdk.activity_state.debug";
	
	/**
	 * Each CONFIG and OPTION key is both an intent extra name read by init and the
	 * SharedPreferences key the value is persisted under.
	 */
	public static final String CONFIG_DEBUG = "com.qihoo.srautosdk.is_debug";
	public static final String CONFIG_ALARM = "com.qihoo.srautosdk.is_alarm";
	public static final String CONFIG_FOREGROUND = "com.qihoo.srautosdk.is_foreground";
	public static final String CONFIG_BEACON = "com.qihoo.srautosdk.need_beacon";
	public static final String OPTION_PARKING = "com.qihoo.srautosdk.need_parking";
	public static final String CONFIG_MIN_ALLOWED_CONFIDENCE = "com.qihoo.srautosdk.min_allowed_confidence";
	public static final String CONFIG_API_KEY = "com.qihoo.srautosdk.api_key";
	public static final String CONFIG_APP_SECRET = "com.qihoo.srautosdk.api_secret";
	
	/**
	 * Obtained in onCreate; the setters still null-check it before forwarding settings.
	 */
	private QSRAutoManager manager;
	/**
	 * Set only by startRepeatingAlarm; stopRepeatingAlarm cancels only when it is non-null.
	 */
	private PendingIntent alarmIntent;
	/**
	 * Mirrors the persisted CONFIG_ALARM value, which onCreate reads back to restart the alarm.
	 */
	private boolean repeatingAlarm = false;	
	private boolean foreground = false;
	private boolean beacon = true;
	private boolean parking = false;
	
	private QSRAutoHistory history = null;
	/**
	 * Cached result of the history check, reset by re-querying when awakeCheckTime falls on a
	 * different day of year.
	 */
	private boolean userAwakeToday = false;
	private long awakeCheckTime = 0;
	
	/**
	 * Created lazily, once, with the first key (and secret) seen; later keys do not rebuild it.
	 */
	private QOftenLoc favoriteLoc = null;
	/**
	 * Filled by favoriteLocCallback; while it stays empty every start command issues another
	 * location request.
	 */
	private List<QFavoritePlace> favoritePlaces = new ArrayList<QFavoritePlace>();
	/**
	 * Keyed by object identity so the fetched confidence of the exact instance is found,
	 * independent of any equals override; QueryFavoritePlaces reads it for unmatched places.
	 */
	private final Map<QFavoritePlace, Integer> fetchedConfidence = new IdentityHashMap<QFavoritePlace, Integer>();
	private boolean firstStart = true;
	/**
	 * Overwritten, possibly with null, on every activity change; served as-is by
	 * onGetEstimatedDestination.
	 */
	private QFavoritePlace estimatedDestination = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Applies configuration but returns null, so binding exposes no interface.
		init(intent);
		return null;
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// init runs before requestFavoriteLoc so favoriteLoc can be built with an API key;
		// otherwise requestFavoriteLoc builds one without a key.
		init(intent);
		requestFavoriteLoc();
		
        if (intent != null && REQUEST_FAVORITE_PLACE.equals(intent.getAction())) {
        	// With no fetched places yet, the reply waits 1000 ms on a Handler for the current
        	// thread, giving the request just issued a chance to fill favoritePlaces; if it has
        	// not completed, the reply holds only history places.
        	if (favoritePlaces.isEmpty()) {
        		final QSRAutoService service = this;
        		final Intent fCopy = intent;
        		new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                    	service.onQueryFavoritePlaces(fCopy);
                    }
                 }, 1000);
        	} else {
        		onQueryFavoritePlaces(intent);
        	}
        } else if (intent != null && REQUEST_ESTIMATED_DESTINATION.equals(intent.getAction())) {
        	onGetEstimatedDestination(intent);
        }
		
		firstStart = false;
		
		// A sticky restart delivers a null intent, which init and both request checks tolerate.
		return START_STICKY;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.manager = QSRAutoManager.getInstance(this);
		// Registered here and removed in onDestroy, so callbacks only arrive while the service
		// exists.
		manager.registerListener(this.listener);
		this.history = QSRAutoHistory.getInstance(this);
		QSRAutoJobService.scheduleJob(this);
		try {
			this.repeatingAlarm = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(CONFIG_ALARM, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Restores the persisted alarm setting; the interval is 480*1000 = 480,000 ms, eight
		// minutes.
		if (this.repeatingAlarm) {
			startRepeatingAlarm(480*1000);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.manager != null && this.listener != null) {
			this.manager.unregisterListener(this.listener);
		}
		if (this.repeatingAlarm) {
			stopRepeatingAlarm();
		}
		if (this.foreground) {
			stopForeground(true);
		}
	}
	
	/**
	 * An extra, when present, wins over the stored preference for debug, foreground, parking and
	 * confidence; alarm and beacon change only when their extra is present. The API key branch
	 * prefers key plus secret, then key alone, then the stored values; with an empty stored key
	 * nothing is initialized.
	 */
	private void init(Intent intent){
		if (intent == null) {
			return;
		}
		
		if (intent.hasExtra(CONFIG_DEBUG)) {
			boolean debug = intent.getBooleanExtra(CONFIG_DEBUG, false);
			setDebugStatus(debug);
		} else {
			boolean debug = getDebugConfig();
			setDebugStatus(debug);
		}
		if (intent.hasExtra(CONFIG_FOREGROUND)) {
			boolean forground = intent.getBooleanExtra(CONFIG_FOREGROUND, false);
			setForegroundStatus(forground);
		} else {
			boolean forground = getForegroundConfig();
			setForegroundStatus(forground);
		}
		if (intent.hasExtra(CONFIG_ALARM)) {
			boolean alarm = intent.getBooleanExtra(CONFIG_ALARM, false);
			setRepeatingAlarms(alarm);
		}
		if (intent.hasExtra(CONFIG_BEACON)) {
			boolean beacon = intent.getBooleanExtra(CONFIG_BEACON, false);
			setBeacon(beacon);
		}
		if (intent.hasExtra(OPTION_PARKING)) {
			boolean parking = intent.getBooleanExtra(OPTION_PARKING, false);
			setParkingOption(parking);
		} else {
			boolean parking = getParkingOption();
			setParkingOption(parking);
		}
		if (intent.hasExtra(CONFIG_MIN_ALLOWED_CONFIDENCE)) {
			// The default 80 applies only when the extra exists with a non-int value; the stored
			// fallback defaults to 60.
			int confidence = intent.getIntExtra(CONFIG_MIN_ALLOWED_CONFIDENCE, 80);
			setMinAllowedConfidence(confidence);
		} else {
			int confidence = getMinAllowedConfidenceConfig();
			setMinAllowedConfidence(confidence);
		}
		if (intent.hasExtra(CONFIG_API_KEY) && intent.hasExtra(CONFIG_APP_SECRET)) {
			String key = intent.getStringExtra(CONFIG_API_KEY);
			String secret = intent.getStringExtra(CONFIG_APP_SECRET);
			initSignature(key, secret);	
			if (this.favoriteLoc == null) {
				this.favoriteLoc = new QOftenLoc(this, key, secret);
			}
		} else if (intent.hasExtra(CONFIG_API_KEY)){
			String key = intent.getStringExtra(CONFIG_API_KEY);
			initSignature(key);
			if (this.favoriteLoc == null) {
				this.favoriteLoc = new QOftenLoc(this, key);
			}
		} else {
			String key = getAPIKeyConfig();
			String secret = getAPPSecretConfig();
			if (!key.isEmpty() && !secret.isEmpty()) {
				initSignature(key, secret);
				if (this.favoriteLoc == null) {
					this.favoriteLoc = new QOftenLoc(this, key, secret);
				}
			} else if (!key.isEmpty()) {
				initSignature(key);
				if (this.favoriteLoc == null) {
					this.favoriteLoc = new QOftenLoc(this, key);
				}
			}			
		}
	}
	
	private void onQueryFavoritePlaces(Intent intent) {
		List<QFavoritePlace> result = QueryFavoritePlaces();
		sendFavoritePlaces(result);
	}
	
	private void onGetEstimatedDestination(Intent intent) {
		// When no destination has been estimated, no reply is broadcast at all.
		if (this.estimatedDestination != null){
			sendEstimatedDestination(this.estimatedDestination);
		}
	}
	
	/**
	 * Runs on every init, so the manager, the static signer flag and the stored value are
	 * rewritten each start.
	 */
	private void setDebugStatus(boolean debug) {
		if (this.manager != null) {
			this.manager.setDebug(debug);
		}
		UrlSigner.debug = debug;
		try {
			PreferenceManager.getDefaultSharedPreferences(this)
				.edit()
				.putBoolean(CONFIG_DEBUG, debug)
				.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean getDebugConfig() {
		boolean config = false;
		try{
			config = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(CONFIG_DEBUG, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return config;
	}
	
	/**
	 * No-op when unchanged; turning off drops the notification, while turning on only sets the
	 * flag and the service enters the foreground at the next showNotification.
	 */
	private void setForegroundStatus(boolean foreground) {
		if (this.foreground == foreground) {
			return;
		}
		if (!foreground) {
			stopForeground(true);
		}
		this.foreground = foreground;
		try{
			PreferenceManager.getDefaultSharedPreferences(this)
				.edit()
				.putBoolean(CONFIG_FOREGROUND, foreground)
				.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean getForegroundConfig() {
		boolean config = false;
		try{
			config = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(CONFIG_FOREGROUND, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return config;
	}
	
	private void setRepeatingAlarms(boolean enable) {
		// Starting or stopping happens before the flag is updated and persisted, so an unchanged
		// request never schedules a duplicate alarm.
		if (this.repeatingAlarm == enable) {
			return;
		}
		if (enable) {
			startRepeatingAlarm(480*1000);
		} else {
			stopRepeatingAlarm();
		}
		this.repeatingAlarm = enable;
		try {
			PreferenceManager.getDefaultSharedPreferences(this)
				.edit()
				.putBoolean(CONFIG_ALARM, enable)
				.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setBeacon(boolean enable) {
		if (this.beacon == enable) {
			return;
		}
		this.beacon = enable;
		try {
			PreferenceManager.getDefaultSharedPreferences(this)
					.edit()
					.putBoolean(CONFIG_BEACON, this.beacon)
					.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setParkingOption(boolean parking) {
		if (this.parking == parking) {
			return;
		}
		this.parking = parking;
		try {
			PreferenceManager.getDefaultSharedPreferences(this)
				.edit()
				.putBoolean(OPTION_PARKING, this.parking)
				.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean getParkingOption() {
		boolean config = false;
		try{
			config = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(OPTION_PARKING, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return config;		
	}
	
	/**
	 * Unlike the boolean setters this has no change check and persists on every call.
	 */
	private void setMinAllowedConfidence(int confidence) {
		if (this.manager != null) {
			this.manager.setAllowedMinConfidence(confidence);			
		}	
		try {
			PreferenceManager.getDefaultSharedPreferences(this)
				.edit()
				.putInt(CONFIG_MIN_ALLOWED_CONFIDENCE, confidence)
				.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private int getMinAllowedConfidenceConfig() {
		int config = 60;
		try{
			config = PreferenceManager.getDefaultSharedPreferences(this).getInt(CONFIG_MIN_ALLOWED_CONFIDENCE, 60);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return config;
	}
	
	/**
	 * The stored flag is sticky: once a paired car Bluetooth device is seen, true is persisted and
	 * the Bluetooth check is skipped afterwards; nothing here resets it to false.
	 */
	private boolean hasCar() {
		boolean ret = false;
		try {
			ret = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(VALUE_HAS_CAR, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!ret && this.manager != null) {
			ret = this.manager.hasPairedCarBluetooth();
			if (ret) {
				try {
					PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(VALUE_HAS_CAR, ret).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	private void initSignature(String app_key, String app_secret) {
		UrlSigner.instance.initWithKeyAndSecret(this, app_key, app_secret);
		try{
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
			// Two separate edits, each committing one key.
			preference.edit().putString(CONFIG_API_KEY, app_key).commit();
			preference.edit().putString(CONFIG_APP_SECRET, app_secret).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initSignature(String app_key) {
		UrlSigner.instance.initWithKey(this, app_key);
		try{
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString(CONFIG_API_KEY, app_key).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private String getAPIKeyConfig() {
		String config = "";
		try{
			config = PreferenceManager.getDefaultSharedPreferences(this).getString(CONFIG_API_KEY, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return config;
	}
	
	private String getAPPSecretConfig() {
		String config = "";
		try{
			config = PreferenceManager.getDefaultSharedPreferences(this).getString(CONFIG_APP_SECRET, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return config; 
	}
	
	/**
	 * Merges history places with fetched places. A fetched place matches a history place if
	 * isSamePlace holds or it lies within the threshold of 100; the match blends confidence 70/30,
	 * e.g. history 90 and fetched 60 give 63+18 = 81, and takes the fetched location, name and,
	 * unless the fetched type is unknown or the history type is home, type. Unmatched fetched
	 * places are appended.
	 */
	private List<QFavoritePlace> QueryFavoritePlaces() {		
		List<QFavoritePlace> queryRet = history.queryFavoritePlaces();
		
		for (QFavoritePlace fp : this.favoritePlaces) {
			QUserPlace op = fp.getPlace();
			// Places without a location are skipped, since both the match test and the blend use
			// it.
			if (op.getLocation() == null) {
				continue;
			} 
			
			boolean found = false;
			for (QFavoritePlace qfp : queryRet) {
				if (BasicRec.isSamePlace(qfp.getPlace(), op)) {
					found = true;
				}
				double distThreshold = 100.0;
				if (BasicRec.isNear(op.getLocation(), distThreshold, qfp.getPlace().getLocation())) {
					found = true;
				}
				if (found) {
					int conf = (int)(qfp.getPlace().getConfidence() * 0.7 + op.getConfidence() * 0.3);
					qfp.getPlace().setConfidence(conf);
					qfp.getPlace().setLocation(op.getLocation());
					if ((op.getType() != QUserPlace.kPlaceUnknown) && (qfp.getPlace().getType() != QUserPlace.kPlaceHome)) {
						qfp.getPlace().setType(op.getType());
					}
					qfp.setName(fp.getName());
					break;
				}
			}
			if (!found) {
				// Confidence is reset from the stored fetched value rather than its current one,
				// so repeated queries do not keep shrinking it; e.g. 80/3 gives 26 by integer
				// division.
				fp.getPlace().setConfidence(fetchedConfidence.get(fp)/3);
				queryRet.add(fp);
			}
		}
		// Sorted descending by QPlaceComparator; the loop then keeps the home and office types
		// only on the first such place in that order and sets later ones to unknown.
		Comparator<? super QFavoritePlace> reverseComparator = Collections.reverseOrder((Comparator<? super QFavoritePlace>) new QFavoritePlace.QPlaceComparator());
		Collections.sort(queryRet, reverseComparator);
		boolean foundHome = false;
		boolean foundOffice = false;
		for (QFavoritePlace place : queryRet) {
			if (foundHome && place.getPlace().getType() == QUserPlace.kPlaceHome) {
				place.getPlace().setType(QUserPlace.kPlaceUnknown);
			}
			if (foundOffice && place.getPlace().getType() == QUserPlace.kPlaceOffice) {
				place.getPlace().setType(QUserPlace.kPlaceUnknown);
			}
			if (place.getPlace().getType() == QUserPlace.kPlaceHome) {
				foundHome = true;
			}
			if (place.getPlace().getType() == QUserPlace.kPlaceOffice) {
				foundOffice = true;
			}
		}
		return queryRet;
	}
	
	/**
	 * Returns null unless a favorite lies closer than 3000 to the location, the end of its
	 * estimated time range falls on a weekday within two hours of now, and a paired place exists.
	 */
	private QFavoritePlace estimateDestination(Location location) {
		double min_dist = 3000;
		QFavoritePlace closest = null;
		if (location == null) {
			return null;
		}
		List<QFavoritePlace> places = QueryFavoritePlaces();
		for (QFavoritePlace place : places) {
			double dist = BasicRec.distance(place.getPlace().getLocation(), location);
			if (dist < min_dist) {
				min_dist = dist;
				closest = place;
			}
		}
		// Also covers an empty list, since min_dist then stays at its start value.
		if (min_dist >= 3000) {
			return null;
		}
		if (closest != null) {
			QFavoritePlace.QTimeRange range = closest.getEstimatedTimeRange();
			
			if (range == null) {	
				return null;
			}
			Calendar today = Calendar.getInstance();
			int year = today.get(Calendar.YEAR);
			int month = today.get(Calendar.MONTH);
			int day = today.get(Calendar.DAY_OF_MONTH);
			// The range end's time of day is moved onto today's date: setTimeInMillis sets the
			// clock fields, then set(year, month, day) replaces the date. E.g. an end of 18:30 on
			// an earlier day becomes 18:30 today; at 17:00 the two-hour window passes.
			long timeOfDay = range.startTime + range.duration;
			today.setTimeInMillis(timeOfDay);
			
			today.set(year, month, day);
			if (today.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || today.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				return null;
			}
			
			long now = System.currentTimeMillis();
			// 1000*60*60*2 = 7,200,000 ms, two hours on either side.
			long gap = 1000*60*60*2;
			if ((today.getTimeInMillis() - gap > now) || (now > today.getTimeInMillis() + gap)) {
				return null;
			}

			closest = getPairedPlace(places, closest);
		}
		
		return closest;
	}
	
	/**
	 * Scores every other place that is neither the same place nor within 500 of comp: each pair of
	 * a comp stay ending before a candidate stay begins on the same day of year counts once. The
	 * highest count wins, the first one kept on ties; with all counts zero the result is null.
	 */
	private QFavoritePlace getPairedPlace(List<QFavoritePlace> places, QFavoritePlace comp) {
		QFavoritePlace ret = null;
		int maxCount = 0;
		double min_dist = 500.0;
		Calendar calendar1 = Calendar.getInstance();
		Calendar calendar2 = Calendar.getInstance();
		for (QFavoritePlace place : places) {
			if (BasicRec.isSamePlace(place.getPlace(), comp.getPlace())) {
				continue;
			}
			if (BasicRec.isNear(place.getPlace().getLocation(),min_dist,comp.getPlace().getLocation())) {
				continue;
			}
			int count = 0;
			
			// Places with no recorded stays cannot score and are skipped.
			if (place.getStayedTime().isEmpty()) {
				continue;
			}
			
			for (QFavoritePlace.QTimeRange outerRange : comp.getStayedTime()) {
				calendar1.setTimeInMillis(outerRange.startTime + outerRange.duration);
				for (QFavoritePlace.QTimeRange innerRange: place.getStayedTime()) {
					calendar2.setTimeInMillis(innerRange.startTime);
					// Calendar.compareTo returns -1 when calendar1 is earlier.
					if (calendar1.compareTo(calendar2) == -1) {
						if (calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)) {
							count++;
						} 
					}
				}
			}
			if (count > maxCount) {
				maxCount = count;
				ret = place;
			}
		}
		return ret;
	}
	
	private void requestFavoriteLoc(){
		// Requests only while nothing has been fetched; the callback appends results to
		// favoritePlaces.
		if (this.favoritePlaces.isEmpty()) {
			Handler handler = new Handler();
			if (this.favoriteLoc == null) {
				this.favoriteLoc = new QOftenLoc(this);
			}
			this.favoriteLoc.requestLocations(handler, this.favoriteLocCallback);
		}
	}
	
	private QOftenLoc.Callback favoriteLocCallback = new QOftenLoc.Callback() {
		@Override
		public void onComplete(List<QLocRec.Loc> list) {
			for (QLocRec.Loc loc : list) {
				int type = toPlaceType(loc.locType);
				// Fetched confidence is scaled to an int, e.g. 0.85 becomes 85, truncated by the
				// cast.
				int confidence =(int) (loc.conf * 100);
				Location userLoc = new Location("");
				userLoc.setLongitude(loc.lng);
				userLoc.setLatitude(loc.lat);
				QUserPlace userPlace = new QUserPlace(type, confidence, loc.updateTime, userLoc);
				if (loc.address != null) {
					userPlace.setAddress(loc.address.toJson().toString());
				}
				QFavoritePlace place = new QFavoritePlace(userPlace);
				place.setName(loc.name);
				// Stored before the place is added, so QueryFavoritePlaces can look it up for any
				// place in the list.
				fetchedConfidence.put(place, confidence);
				favoritePlaces.add(place);
				
				Log.d("Favorite Location", loc.name + ","+loc.locType.toString()+","+loc.conf);
			}
		}

	};
	
	/**
	 * Home, Office and School map to matching place types; any other type becomes unknown.
	 */
	private int toPlaceType(QLocRec.LocType type) {
		return (type == QLocRec.LocType.Home)? QUserPlace.kPlaceHome: ((type == QLocRec.LocType.Office)? QUserPlace.kPlaceOffice:((type == QLocRec.LocType.School) ? QUserPlace.kPlaceSchool : QUserPlace.kPlaceUnknown));
	}
	
	private QSRAutoManager.QSRAutoListener listener = new QSRAutoManager.QSRAutoListener() {
		@Override
		public void onUserActivityChanged(QMotionActivity activity, int pitch, int roll) {
			// Runs first so a synthesized awake record reaches history and receivers before the
			// activity that triggered it.
			detectUserAwake(activity);
			history.addRecord(activity);
			sendActivityStatus(activity, pitch, roll);
			showNotification(8192, "ACTIVITY: "+activity.getActivityName() + "  Confidence: "+activity.getConfidence());
			
			// Recomputed on every activity change, even when this activity has no location.
			estimatedDestination = estimateDestination(activity.getLocation());
			if (estimatedDestination != null) {
				if (estimatedDestination.getPlace().getType() == QUserPlace.kPlaceHome) {
					// Home destinations get a different prompt wording from other places.
					showNotification(8192+4096, "回家前请关注到 "+ estimatedDestination.getName()+" 的路况");
				} else {
					showNotification(8192+4096, "请提前关注到 "+ estimatedDestination.getName()+" 的路况");
				}
			}
		}

		@Override
		public void onUserPlaceChanged(QUserPlace place) {
			history.addRecord(place);
			sendUserPlace(place);
		}

		@Override
		public void onUserActivityUpdated(List<QMotionActivity> activities) {
		}

	};
	
	/**
	 * Only shows anything in foreground mode; each call passes the notification to startForeground
	 * again.
	 */
	private void showNotification(int id, String content) {
		if (this.foreground) {
			startForeground(id, newNotification(content, System.currentTimeMillis()));
		}
	}
	
	
	@SuppressLint("NewApi")
	private Notification newNotification(String content, long when) {
        Intent notificationIntent = new Intent("");
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification notification = new Notification.Builder(this)
				.setAutoCancel(true)
		        .setContentTitle("Activity Recognition")
		        .setContentText(content)
		        .setContentIntent(contentIntent)
		        .setSmallIcon(android.R.drawable.ic_dialog_info)
		        .setWhen(when)
		        .build();
		
		return notification;
	}
	
	/**
	 * Activities of type 1 and times outside 05:00 to 09:59 local time are ignored. History is
	 * re-queried when the flag is false or the last check was on another day of year; if still not
	 * awake, a record of type 21 with confidence 80, dated 30 s before the triggering activity, is
	 * added and broadcast, at most once per day.
	 */
	private void detectUserAwake(QMotionActivity userActivity ) {
		if (userActivity.getType() == 1) {
			return;
		}
		Calendar now = Calendar.getInstance();
		if (now.get(Calendar.HOUR_OF_DAY)  < 5 || now.get(Calendar.HOUR_OF_DAY) >= 10) {
			return;
		}
		
		
		if (this.userAwakeToday == false) {
			this.userAwakeToday = history.isUserAwakeToday();
			this.awakeCheckTime = now.getTimeInMillis();
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(this.awakeCheckTime);
			if (calendar.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
				this.userAwakeToday = history.isUserAwakeToday();
				this.awakeCheckTime = now.getTimeInMillis();
			}
		}
      

        if (!this.userAwakeToday)  {
        	this.userAwakeToday = true;
			this.awakeCheckTime = now.getTimeInMillis();
			
			QMotionActivity awakeAcitivity = new QMotionActivity(21, 80, userActivity.getTime() - 30*1000, userActivity.getLocation());
			awakeAcitivity.setAddress(userActivity.getAddrJSONString());
			
			history.addRecord(awakeAcitivity);
			sendActivityStatus(awakeAcitivity);
        }
	}
	

	

	private void sendActivityStatus(QMotionActivity activity) {
		Intent intent = new Intent(ACTIVITY_UPDATE);
		intent.putExtra(ACTIVITY_STATE, activity);
		// setPackage limits delivery to receivers in this app's package.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	private void sendActivityStatus(QMotionActivity activity, int pitch, int roll) {
		Intent intent = new Intent(ACTIVITY_UPDATE);
		intent.putExtra(ACTIVITY_STATE, activity);
		intent.putExtra(PITCH_ANGLE, pitch);
		intent.putExtra(ROLL_ANGLE, roll);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	private void sendUserPlace(QUserPlace place) {
		Intent intent = new Intent(USER_PLACE_UPDATE);
		intent.putExtra(USER_PLACE, place);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	private void sendFavoritePlaces(List<QFavoritePlace> places) {		
		// The list is copied into an array so it can go out as an array extra.
		QFavoritePlace[] rets = new QFavoritePlace[places.size()];
		places.toArray(rets);
		
		Intent intent = new Intent(FAVORITE_PLACE_RESPONSE);
		intent.putExtra(FAVORITE_PLACE, rets);
		// Evaluated for every reply, so a newly paired car device can be detected then.
		intent.putExtra(VALUE_HAS_CAR, hasCar());
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	private void sendEstimatedDestination(QFavoritePlace destination) {
		Intent intent = new Intent(ESTIMATED_DESTINATION_RESPONSE);
		intent.putExtra(ESTIMATED_DESTINATION, destination);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	private void sendDebugActivityStatus(List<QMotionActivity> activities) {
		QMotionActivity rets[] = new QMotionActivity[activities.size()];
		activities.toArray(rets);
		Intent intent = new Intent(ACTIVITY_UPDATE_DEBUG);
		intent.putExtra(ACTIVITY_STATE_DEBUG, rets);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
		
	
    /**
     * Targets this service by class name, so each firing reaches onStartCommand with an intent
     * without config extras and init falls back to stored values. ELAPSED_REALTIME_WAKEUP wakes
     * the device, and the first firing comes one interval after scheduling.
     */
    private void startRepeatingAlarm(long millisToRepeat) {
        AlarmManager alarmManager = (AlarmManager) getSystemService (ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction("com.qihoo.srautosdk.QSRAutoService");
        intent.setClassName(getPackageName(), "com.qihoo.srautosdk.QSRAutoService");
        alarmIntent = PendingIntent.getService(this, 0, intent, 0);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + millisToRepeat,
                millisToRepeat, alarmIntent);
    }
    
    private void stopRepeatingAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService (ALARM_SERVICE);
        // Cancels only the PendingIntent created by startRepeatingAlarm in this instance.
        if (alarmManager != null && alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
        }
    }
	
    private void acquireWakeLock(long timeout) {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial lock with a timeout is released by the system when the timeout elapses.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        if (wakeLock != null)
        	wakeLock.acquire(timeout);
    }
}
