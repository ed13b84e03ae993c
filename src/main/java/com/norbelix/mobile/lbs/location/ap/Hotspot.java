/*
 * Base record for one scanned hotspot, holding its id, name, signal strength, connected flag and
 * scan times. Sorting puts a connected hotspot first and then orders by stronger signal.
 * getLocationInfo renders the "id,rssi" pair that HotspotManager joins into request strings.
 */
package com.norbelix.mobile.lbs.location.ap;

import java.util.Date;

public class Hotspot implements Comparable<Hotspot>{
	
	public static boolean isValidCellId(int cell){
		// Returns false only for -1, 0x7fffffff and 0x0fffffff; 0 and every other value count as
		// valid.
		return (cell != -1 && cell != 0x7fffffff && cell != 0x0fffffff);
	}
	
	public void setTime(long stamp) {
		// Keeps the caller's stamp alongside the wall-clock time of this call, and clears the
		// cached Date so that toString rebuilds it.
		lastScanTimeStamp = stamp;
		latestScanTime = System.currentTimeMillis();
		lastTimeDate = null;
	}

	public void updateSignalStrength(int signalStrength) {
		this.signalStrength = signalStrength;
	}

	protected boolean mValid;

	protected String mId;
	
	protected String mName;

	private float signalStrength = 0;
	
	private long lastScanTimeStamp;
	
	private long latestScanTime;
	
	private Date lastTimeDate;

	
	/**
	 * 是否连接上了这个热点
	 */
	private boolean connected = false;

	
	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isValidHotspot() {
		return mValid;
	}
	
	public int getRssi() {
		// The absolute value is reported, so a strength of -65 becomes 65.
		return (int)Math.abs(signalStrength);
	}
	
	public Hotspot() {
		mName = null;
		mValid = true;
		connected = false;
	}

	public long getLastScanTimeStamp() {
		return lastScanTimeStamp;
	}

	public long getLatestScanTime() {
		return latestScanTime;
	}

	@Override
	public int compareTo(Hotspot obj) {
		if(connected != obj.connected){
			return connected?-1:1;
		}
		// Higher strength sorts first: this at -50 against another at -70 gives -20. The float
		// difference is truncated to int, so strengths less than 1 apart compare as equal.
		return -(int)(signalStrength - obj.signalStrength);
	}
	
	public String getId() {
		return mId;
	}
	
	public void setId(String id){
		this.mId = id;
	}
	
	public String getLocationInfo() {
		return mId + "," + getRssi();
	}
	
	@Override
	public String toString() {
		// Reuses one Date per instance instead of allocating a new one on each call.
		if(lastTimeDate==null){
			lastTimeDate = new Date(latestScanTime);
		}else{
			lastTimeDate.setTime(latestScanTime);
		}
		
		String latestTime = lastTimeDate.toString();
		return "id:" + mId + ",signal:" + (int)signalStrength + ",time:" + latestTime + ",name:" + mName;
	}
	
	public String getName() {
		return mName;
	}
	
	public double[] getLatLng() {
		return null;
	}
}
