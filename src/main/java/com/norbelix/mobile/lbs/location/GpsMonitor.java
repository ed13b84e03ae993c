/*
 * Listens to the platform GPS provider for fixes and, when the task's option asks for it, for
 * satellite status, and hands each fix to the owning LocationTask together with the latest count
 * of satellites used in a fix. openGps registers the listeners on the given looper and closeGps
 * removes them; openGps closes first when already enabled, so it can be called again to
 * re-register. lastFixTime is stamped on open and on every fix, and isRecentFix measures against
 * it on the elapsed-realtime clock. satelliteCount is refreshed from status events and read
 * whenever a fix arrives.
 */
package com.norbelix.mobile.lbs.location;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.norbelix.mobile.lbs.location.ap.Util;

import java.util.Iterator;

/**
 * 与Gps有关的状态监听
 *
 */
final class GpsMonitor implements GpsStatus.Listener, LocationListener {

	private LocationManager locationManager;
	
	private LocationTask listener;

	/**
	 * Set by openGps once updates are requested and cleared by closeGps.
	 */
	private boolean gpsEnabled = false;

	/**
	 * Kept across events so that later satellite scans fill this object in place instead of
	 * allocating a new one.
	 */
	private GpsStatus gpsStatus;
    
	/**
	 * Elapsed-realtime milliseconds of the last satellite scan, used to throttle scans to one per
	 * 3000 ms.
	 */
	private long lastSatelliteScan;

	/**
	 * Elapsed-realtime milliseconds of the last fix, or of the last openGps call; zero until GPS
	 * has been opened.
	 */
	private long lastFixTime;

    private int satelliteCount = 0;

	private Looper looper;

	GpsMonitor(LocationTask listener, Looper looper, QHLocationManager manager) {
		this.listener = listener;
		this.locationManager = manager.locationManager;
		this.looper = looper;
	}

	/**
	 * Example: lastFixTime 10000, now 14000, maxTimeDiff 5000 gives 4000 < 5000, so true; a zero
	 * lastFixTime always gives false.
	 */
	public final boolean isRecentFix(long maxTimeDiff) {
		return lastFixTime != 0 && SystemClock.elapsedRealtime() - lastFixTime < maxTimeDiff;
	}

	/**
	 * 开启Gps监听
	 */
	public final void openGps(boolean capture) {
		try {
			// Closing first keeps this object from holding two registrations at once.
			if (gpsEnabled) {
				closeGps();
			}
			// Stamping the open time makes isRecentFix treat a freshly opened GPS as recent before
			// any fix arrives.
			lastFixTime = SystemClock.elapsedRealtime();
			// Update interval and minimum distance come from the task's option, and callbacks are
			// delivered on the supplied looper.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, listener.option.getGpsInterval(), listener.option.getMinDistance(), this, looper);
			gpsEnabled = true;
			// Without this listener satelliteCount is never refreshed and stays at its last value,
			// initially 0.
			if (listener.option.isGpsSatellitesEnable()) {
				locationManager.addGpsStatusListener(this);
			}
			Util.d("GpsMonitor openGps");
		} catch (Throwable t) {
			Util.d("start gps error:" + t.getMessage());
			t.printStackTrace();
		}
	}
	@Override
	public final void onLocationChanged(Location location) {
		try {
	        if(Util.isDebug()){
	        	Util.d("onGpsLocationChanged:" + location);
			}
	        // Refreshed before forwarding so that isRecentFix already sees this fix while the task
	        // handles it.
	        this.lastFixTime = SystemClock.elapsedRealtime();
	        this.listener.onGpsLocation(location, this.satelliteCount);
		} catch (Throwable t) {
			t.printStackTrace();
		}		
	}

	/**
	 * 关闭Gps监听
	 */
	public final void closeGps() {
		try {
			gpsEnabled = false;
			locationManager.removeUpdates(this);
			locationManager.removeGpsStatusListener(this);
			Util.d("GpsMonitor close");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}


	@Override
	public final void onProviderDisabled(String provider) {
		if (Util.isDebug()) {
			Util.d("onProviderDisabled:" + provider);
		}
	}

	@Override
	public final void onProviderEnabled(String provider) {
		if (Util.isDebug()) {
			Util.d("onProviderEnabled:" + provider);
		}

	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
		try {
			if (Util.isDebug()) {
				switch (status) {
				case LocationProvider.OUT_OF_SERVICE: {
					Util.d("onStatusChanged--" + provider + "状态为服务区外状态");
					break;
				}
				case LocationProvider.TEMPORARILY_UNAVAILABLE: {
					Util.d("onStatusChanged--" + provider + "状态为暂停服务状态");
					break;
				}
				case LocationProvider.AVAILABLE: {
					Util.d("onStatusChanged--" + provider + "状态为可见状态");
					break;
				}
				}
			}
			// The status is forwarded to the task's listener in every build; the debug switch
			// above only adds logging.
			listener.listener.onStatusChanged(provider, status, extras);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onGpsStatusChanged(int event) {
        switch (event) {
	        case GpsStatus.GPS_EVENT_STARTED:
	        	try{
	        		Util.d("GPS_EVENT_STARTED");
	        	}catch(Throwable e){
	        		e.printStackTrace();
	        	}
	            break;
	
	        case GpsStatus.GPS_EVENT_STOPPED:
	        	try{
	        		Util.d("GPS_EVENT_STOPPED");
	        	}catch(Throwable e){
	        		e.printStackTrace();
	        	}
	            break;
	
	        case GpsStatus.GPS_EVENT_FIRST_FIX:
	        	try{
	                Util.d("GPS_EVENT_FIRST_FIX");
	            }catch(Throwable e){
	        		e.printStackTrace();
	        	}        	 
	            break;
	
	        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				try {
					long currentTime = SystemClock.elapsedRealtime();
					// Example: last scan at 1000 ms, event at 3500 ms gives 2500, skipped; an
					// event at 4200 ms gives 3200 and triggers a scan.
					if (currentTime - lastSatelliteScan > 3000) {						
						lastSatelliteScan = currentTime;

						// The first call lets the manager create the status object; later calls
						// refill the cached one.
						if (gpsStatus == null) {
							gpsStatus = locationManager.getGpsStatus(null);
						} else {
							locationManager.getGpsStatus(gpsStatus);
						}
				        int maxSatellites = gpsStatus.getMaxSatellites();
				        int satelliteCount = 0;
				        Iterator<GpsSatellite> it = gpsStatus.getSatellites().iterator();
				        
				        // Only satellites flagged as used in the fix are counted, and the count is
				        // also checked against the reported maximum.
				        while (it.hasNext() && satelliteCount <= maxSatellites) {
				            if (it.next().usedInFix()) {
				            	satelliteCount++;
				            }
				        }
				        // Stored for onLocationChanged, which attaches it to the next fix.
				        this.satelliteCount = satelliteCount;
				        
				        Util.d("GpsSatelliteStatusChanged:" + satelliteCount);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
		}		
	}	
}
