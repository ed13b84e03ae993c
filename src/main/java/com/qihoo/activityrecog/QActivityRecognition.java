/*
 * One engine per process turns raw accelerometer events into activity reports. setListener starts
 * the accelerometer, the Bluetooth monitor and the screen receivers. onSensorChanged buffers each
 * x, y, z sample until the buffer spans 4 s. classify then picks a raw type and the mean axes from
 * that buffer. Pitch and roll are derived from those mean axes, the raw type goes to the tracker,
 * and the tracker's current activity is reported to the listener. release undoes setListener.
 * WalkingRecorder's static state is shared with the tracker, outside any instance.
 */
package com.qihoo.activityrecog;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * @brief	the activity recognition engine
 *
 * Reads the accelerometer in windows of 4 s, classifies each window into a raw activity type,
 * lets ScreenStateMonitor.ActivityTracker smooth the raw types (with GPS speed, Bluetooth and
 * beacons), and reports the tracker's current activity to the listener after every window.
 */
public class QActivityRecognition implements SensorEventListener {

	public interface QActivityResultListener {
		/**
		 * activities holds the current activity first; stateCode and subStateCode are the pitch and
		 * roll of the phone in the window, in degrees.
		 */
		void onRecognitionUpdate(List<QMotionActivity> activities, int stateCode, int subStateCode);

		void onBeaconInfoUpdate(JSONArray info);
	}

	private static final String TAG = "ActivityRecognition";

	/**
	 * The window length in nanoseconds, because SensorEvent.timestamp differences are in
	 * nanoseconds.
	 */
	private static final long WINDOW_NANOS = 4000L * 1000000L;

	/**
	 * Created by the first getInstance call, so only that caller's context is used.
	 */
	private static QActivityRecognition instance = null;

	Context context;
	boolean debug = false;
	QActivityResultListener listener = null;
	QNetworkStatus bluetoothMonitor;
	LocationTracker locationTracker;

	private ScreenStateMonitor screenMonitor;
	private ScreenStateMonitor.ActivityTracker tracker;
	private SensorManager sensorManager;
	/**
	 * The x, y, z samples of the window being filled; cleared after each window and on release.
	 */
	private List<float[]> samples = new ArrayList<float[]>();
	/**
	 * windowStart is the timestamp of the window's first sample and windowEnd that of its latest.
	 */
	private long windowStart = 0;
	private long windowEnd = 0;
	private boolean running = false;

	private QActivityRecognition(Context context) {
		// The application context outlives any Activity, so the singleton does not keep the
		// caller's Activity alive.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.bluetoothMonitor = new QNetworkStatus(this.context);
		this.locationTracker = new LocationTracker(this.context);
		this.screenMonitor = new ScreenStateMonitor(this.context);
		// An inner-class instance bound to screenMonitor, with this engine passed in for its
		// callbacks.
		this.tracker = this.screenMonitor.new ActivityTracker(this);
		this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Synchronized so that concurrent first calls cannot build two engines; the context of any
	 * later call is ignored.
	 */
	public static synchronized QActivityRecognition getInstance(Context context) {
		if (instance == null) {
			instance = new QActivityRecognition(context);
		}
		return instance;
	}

	/**
	 * The first listener starts recognition: the accelerometer, the Bluetooth and screen
	 * receivers. A later call only replaces the listener.
	 */
	public void setListener(QActivityResultListener listener) {
		// running is read before the listener is replaced, so only the first non-null listener
		// starts the sensors.
		boolean started = running;
		this.listener = listener;
		// While running, null simply clears the listener and the sensors stay registered; while
		// stopped, null starts nothing.
		if (started || listener == null) {
			return;
		}
		running = true;
		Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			// The actual event rate does not matter, because a window closes on timestamps, not on
			// a sample count.
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		} else {
			Log.w(TAG, "No accelerometer");
		}
		bluetoothMonitor.startListening();
		screenMonitor.register();
	}

	/**
	 * Stops recognition and drops the listener.
	 */
	public void release() {
		// Calling release before recognition has started does nothing, and any listener already
		// set is kept.
		if (!running) {
			return;
		}
		running = false;
		this.listener = null;
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		// An IllegalArgumentException from stopListening is printed, and the remaining teardown
		// still runs.
		try {
			bluetoothMonitor.stopListening();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		screenMonitor.unregister();
		locationTracker.stopUpdates();
		// Dropping a partial window means the next start begins a fresh 4 s window.
		samples.clear();
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean hasPairedCarBluetooth() {
		return bluetoothMonitor.hasPairedDevices();
	}

	public void writeLog(String log) {
		if (debug) {
			Log.d(TAG, log);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (samples.isEmpty()) {
			windowStart = event.timestamp;
		}
		samples.add(new float[] {event.values[0], event.values[1], event.values[2]});
		windowEnd = event.timestamp;
		// With a first sample at 0 ns and one at 4,000,000,000 ns, the difference equals
		// WINDOW_NANOS, so the window closes and includes that sample.
		if (windowEnd - windowStart < WINDOW_NANOS) {
			return;
		}
		// A fresh zeroed array is needed, because classify adds each sample's share into it.
		float[] gravity = new float[3];
		// The window length in seconds is taken from the first and last timestamps, so the
		// crossing rate holds whatever the sample rate.
		int rawType = classify(samples, (windowEnd - windowStart) / 1e9, gravity);
		samples.clear();
		// pitch and roll of the phone from the mean acceleration (gravity) of the window
		int pitch = (int) Math.round(Math.toDegrees(Math.atan2(-gravity[0], Math.sqrt(gravity[1] * gravity[1] + gravity[2] * gravity[2]))));
		// For a phone lying flat, gravity is about (0, 0, 9.8), giving pitch 0 and roll 0; held
		// upright it is (0, 9.8, 0), giving roll 90.
		int roll = (int) Math.round(Math.toDegrees(Math.atan2(gravity[1], gravity[2])));
		// The tracker is fed before getLastActivity is read, so the report already includes this
		// window.
		tracker.onActivity(rawType, System.currentTimeMillis());
		// The listener is read once, so a release that nulls it between the check and the call
		// cannot cause a NullPointerException.
		QActivityResultListener l = this.listener;
		if (l != null) {
			List<QMotionActivity> activities = new ArrayList<QMotionActivity>();
			activities.add(tracker.getLastActivity());
			l.onRecognitionUpdate(activities, pitch, roll);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Raw type of one window from the magnitude of acceleration: its standard deviation (m/s²)
	 * and its rate (Hz, from crossings of the mean). Nearly no motion is still (1); a weak,
	 * irregular vibration is driving (6); steps at 1.2-2.4 Hz are walking (3), faster and harder
	 * ones running (4); anything else is other (15). gravity gets the mean of each axis.
	 */
	static int classify(List<float[]> samples, double seconds, float[] gravity) {
		// Only called with a window spanning at least 4 s, so n is at least 2 and the divisions by
		// n are safe.
		int n = samples.size();
		double[] magnitude = new double[n];
		double mean = 0;
		for (int i = 0; i < n; i++) {
			float[] v = samples.get(i);
			magnitude[i] = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
			mean += magnitude[i] / n;
			for (int axis = 0; axis < 3; axis++) {
				// The mean of each axis is accumulated into gravity, so the caller must pass
				// zeros.
				gravity[axis] += v[axis] / n;
			}
		}
		double variance = 0;
		int crossings = 0;
		for (int i = 0; i < n; i++) {
			variance += (magnitude[i] - mean) * (magnitude[i] - mean) / n;
			// A crossing counts when consecutive magnitudes lie on opposite sides of the mean; one
			// full oscillation gives two crossings.
			if (i > 0 && (magnitude[i - 1] < mean) != (magnitude[i] < mean)) {
				crossings++;
			}
		}
		double deviation = Math.sqrt(variance);
		// Crossings are halved to count cycles: 14 crossings in 4 s give 7 cycles, so 1.75 Hz,
		// which is walking if the deviation is in [1, 5).
		double rate = seconds > 0 ? crossings / 2.0 / seconds : 0;
		// The order matters: any deviation in [0.25, 1) is driving whatever the rate, before the
		// step checks run.
		if (deviation < 0.25) {
			return QMotionActivity.kActivityStill;
		}
		if (deviation < 1.0) {
			return QMotionActivity.kActivityDriving;
		}
		if (rate >= 1.2 && rate < 2.4 && deviation < 5.0) {
			return QMotionActivity.kActivityWalking;
		}
		// A deviation of 5 or more at 1.2-2.4 Hz, any rate below 1.2 Hz, or 2.4 Hz and up with a
		// deviation under 2.5 all fall through to other.
		if (rate >= 2.4 && deviation >= 2.5) {
			return QMotionActivity.kActivityRunning;
		}
		return QMotionActivity.kActivityOther;
	}

	/**
	 * Keeps where a walk began: ActivityTracker records each walking sample that is not yet
	 * stable, and once walking is stable the walk's start location replaces the activity's own
	 * (after driving, that is where the car was left).
	 */
	static final class WalkingRecorder {
		/** A walk is expected to turn stable within this time (ms) of its first sample. */
		private static final long MAX_WALKING_START_AGE = 5 * 60 * 1000;

		/**
		 * Static and shared by all callers; both methods synchronize on the class to guard it.
		 */
		private static QMotionActivity walkingStart = null;

		private WalkingRecorder() {
		}

		/**
		 * Records the sample unless a start within the last 5 minutes is already recorded.
		 */
		static synchronized boolean recordWalkingStart(QMotionActivity activity) {
			// With a start at t=0, a sample at 200,000 ms is within 300,000 ms and is ignored,
			// while one at 300,001 ms replaces the start.
			if (walkingStart != null && activity.getTime() - walkingStart.getTime() <= MAX_WALKING_START_AGE) {
				return false;
			}
			// The start is held in a new QMotionActivity, so setLocation on the caller's object
			// later cannot move it; the Location object itself is shared.
			walkingStart = new QMotionActivity(activity.getType(), activity.getConfidence(), activity.getTime(), activity.getLocation());
			return true;
		}

		/**
		 * Gives the activity the recorded start location, if that start is recent, and forgets it.
		 */
		static synchronized boolean estimateWalkingStart(QMotionActivity activity) {
			QMotionActivity start = walkingStart;
			// The start is cleared before the age check, so each start is used at most once and a
			// stale one is dropped too.
			walkingStart = null;
			if (start == null || activity.getTime() - start.getTime() > MAX_WALKING_START_AGE) {
				return false;
			}
			activity.setLocation(start.getLocation());
			return true;
		}
	}
}
