/*
 * Keeps hotspots across scans in a map keyed by id. scan(long) has the subclass read the system's
 * current list and merges it in. getHotspots evicts entries not seen recently and returns the rest
 * sorted. notifyChanged forces an early reread, and the optional looper timer requests fresh data
 * periodically.
 */
package com.norbelix.mobile.lbs.location.ap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the hotspots of one kind (cells or Wi-Fi) from the latest scans. A subclass reads the
 * system's lists in scan(long, Map) and asks the system for fresh data in requestUpdate().
 */
abstract class BaseScanner {

	protected Context context;

	protected Hotspot connectedHotspot;

	private final Map<String, Hotspot> hotspots = new HashMap<String, Hotspot>();

	/**
	 * Elapsed-realtime time of the last successful read; zero means never, which forces the next
	 * scan(long) to read.
	 */
	private long lastScanTime = 0;

	private long lastChangeTime = 0;

	private Handler timerHandler;

	private Runnable timer;

	protected abstract void onStart();

	protected abstract void onStop();

	/**
	 * Asks the system for fresh data; true when the request was made.
	 */
	protected abstract boolean requestUpdate();

	/**
	 * Reads the system's current hotspots into map and sets connectedHotspot; false when nothing
	 * could be read.
	 */
	protected abstract boolean scan(long elapsedRealtime, Map<String, Hotspot> map);

	public void start() {
		onStart();
	}

	public void stop() {
		if (timerHandler != null) {
			timerHandler.removeCallbacks(timer);
			timerHandler = null;
		}
		onStop();
	}

	/**
	 * Every period, on the starting thread's looper, asks the system for fresh data.
	 */
	protected final void startTimer(final long period) {
		Looper looper = Looper.myLooper();
		if (looper == null || timerHandler != null) {
			return;
		}
		final Handler handler = new Handler(looper);
		// The runnable re-posts itself after each request, so requests continue every period until
		// stop removes it. A thread without a looper, or a second call, starts nothing.
		timer = new Runnable() {
			@Override
			public void run() {
				requestUpdate();
				handler.postDelayed(this, period);
			}
		};
		timerHandler = handler;
		handler.postDelayed(timer, period);
	}

	/**
	 * The system reported new data: the next scan(long) reads it whatever its age.
	 */
	protected final synchronized void notifyChanged(long elapsedRealtime, int type) {
		lastChangeTime = elapsedRealtime;
	}

	/**
	 * Reads the hotspots again when the last read is older than maxAge or the system reported a
	 * change since.
	 */
	public final synchronized void scan(long maxAge) {
		long now = SystemClock.elapsedRealtime();
		// Example: with the last read at 10000 ms, now at 12000 and maxAge 5000, the read is
		// skipped unless notifyChanged recorded a time after 10000.
		if (lastScanTime != 0 && now - lastScanTime < maxAge && lastChangeTime <= lastScanTime) {
			return;
		}
		requestUpdate();
		Map<String, Hotspot> found = new HashMap<String, Hotspot>();
		// On a failed read neither the map nor lastScanTime changes, so the next call tries again.
		// Hotspots absent from a successful read stay until getHotspots evicts them.
		if (scan(now, found)) {
			hotspots.putAll(found);
			lastScanTime = now;
		}
	}

	/**
	 * The valid hotspots seen within cacheTime of the latest scan, connected first, then by signal.
	 * Data older than forceRefreshTime is read again first.
	 */
	public final synchronized List<Hotspot> getHotspots(long cacheTime, long forceRefreshTime) {
		scan(forceRefreshTime);
		List<Hotspot> list = new ArrayList<Hotspot>();
		for (Iterator<Hotspot> it = hotspots.values().iterator(); it.hasNext();) {
			Hotspot h = it.next();
			// Age is measured from the last read, not the clock. With a last read at 60000 and
			// cacheTime 30000, a hotspot last seen at 20000 is removed.
			if (lastScanTime - h.getLastScanTimeStamp() > cacheTime) {
				it.remove();
			} else if (h.isValidHotspot()) {
				list.add(h);
			}
		}
		Collections.sort(list);
		return list;
	}

	public final Hotspot getConnectedHotspot() {
		return connectedHotspot;
	}
}
