/*
 * Base class for place recognizers that keeps three kinds of state: a history of known places
 * stored in SharedPreferences, a rolling log of motion-status periods, and the last recognized
 * place type. The constructor loads locHistory from preferences, and subclasses change it and call
 * saveHistory to write the whole list back as JSON strings. onStatusChange builds StatusRecords,
 * which getStaticRatio turns into the share of the last two hours spent Static. transitionFor
 * compares a new place type with the last known one to produce enter or leave actions for home and
 * office, while getAction is the hook subclasses override.
 */
package com.qihoo.srautosdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.norbelix.mobile.lbs.location.LocAddress;
import com.norbelix.mobile.lbs.location.QHLocation;
import com.norbelix.mobile.lbs.location.ap.Hotspot;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

abstract class QLocRec {
	public static enum LocType{ Home,Office,Outdoor,School,Unknow }
	/**
	 * Static, so every instance shares it; it holds the last type other than Unknow.
	 */
	private static LocType lastLocType = LocType.Unknow;
	public static String TAG = "LocRec";
    public static boolean debug = false;
    
    enum LocAction{ EnterHome,EnterOffice,OutHome,OutOffice,None };
    
	/**
	 * Static and shared by all instances; each constructor clears and reloads it when stored
	 * history exists.
	 */
	protected static List<Loc> locHistory = new ArrayList<Loc>();
	protected Loc currentLoc = new Loc();
	protected DebugLog logger = new DebugLog(TAG);
	private Context appContext;
	protected QLocRec(Context context) {
		appContext = context.getApplicationContext();
		try{
			loadHistory();
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public final void setDebug(boolean v){
		// The debug flag is static and affects every instance, but only this instance's logger is
		// switched.
		QLocRec.debug = v;
		logger.enabled = v;
	}
	
    private SharedPreferences prefs;
    @SuppressLint("NewApi")
    private void loadHistory(){
    	prefs = appContext.getSharedPreferences("LocRecHistory", Context.MODE_PRIVATE);
    	// With no stored history yet the result is null, and locHistory is left as it was.
    	Set<String> history = prefs.getStringSet("history", null);
    	if(history!=null){
    		locHistory.clear();
    		for (String loc : history) {
    			try {
					JSONObject j = (JSONObject) new JSONTokener(loc).nextValue();
					Loc l = Loc.parseJson(j);
					locHistory.add(l);
				} catch (JSONException e) {
					// A malformed entry is skipped and the remaining entries still load.
					e.printStackTrace();
				}
			}
    	}
    }
    @SuppressLint("NewApi")
	protected final void saveHistory(){
    	try{
		     SharedPreferences.Editor editor = prefs.edit();
		     Set<String> history = new HashSet<String>();
		     for (Loc loc : locHistory) {
		    	 history.add(loc.toJson().toString());
			}
		     editor.putStringSet("history", history);
		     editor.commit();
    	}catch (Throwable e) {
			e.printStackTrace();
		}
    }
	
	public LocAction getAction(Location latest,String connType)
	{
		return defaultAction();
	}
	
	protected LocAction defaultAction(){
		return LocAction.None;
	}
	
	
	static long nowMillis(){
		// Based on the monotonic clock, so values only make sense as differences taken in the same
		// process, not as wall-clock times.
		return System.nanoTime()/1000000;
	}
	
	/**
	 * Two hours: 1000*60*60*2 = 7,200,000 ms.
	 */
	long windowMillis = 1000*60*60*2;
	private List<StatusRecord> statusRecords = new ArrayList<StatusRecord>();
	int maxStatusRecords = 10;
	
	/**
	 * Records are judged by start time only, so one that began three hours ago and ended one hour
	 * ago is dropped although part of it lies inside the window.
	 */
	private void pruneRecords(){
		long curTime = System.nanoTime()/1000000;
		long activeTime = curTime - windowMillis;
		// Removal happens in a second pass, because removing while iterating the list would throw
		// ConcurrentModificationException.
		ArrayList<StatusRecord> toRemove = new ArrayList<StatusRecord>();
		for (StatusRecord record : statusRecords) {
			if( record.startTime < activeTime ) {
				toRemove.add(record);
			}
		}
		
		for (StatusRecord record : toRemove) {
			statusRecords.remove(record);
		}
	}
	
	/**
	 * Example: Walking from 60 to 30 minutes ago (span 30 min) and a still-open Static record from
	 * 30 minutes ago (end taken as now, span 30 min) give 30/60 = 0.5. Records that started before
	 * the window and zero-length spans are not counted.
	 */
	protected final double getStaticRatio(){
		if(statusRecords.isEmpty())return 0;
		
		double activeTotal = 0;
		double staticTimes = 0;
		long curTime = System.nanoTime()/1000000;
		long activeTime = curTime - windowMillis;
		
		for (StatusRecord record : statusRecords) {
			if( record.startTime > activeTime ) {
				long endTime = record.endTime!=0?record.endTime:curTime;
				long span = endTime - record.startTime;
				if( span <= 0 )continue;
				activeTotal += span;
				if( record.status == StatusManager.ActionStatus.Static ) {
					staticTimes += span;
				}
			}
		}
		
		return activeTotal==0?0:staticTimes/activeTotal;
	}
	
	public final void onStatusChange(StatusManager.ActionStatus status)
	{	
		StatusRecord lastRecord = statusRecords.isEmpty()?null:statusRecords.get(statusRecords.size()-1);
		
		// A repeated status adds nothing, so one record covers the whole time until the status
		// actually changes.
		if( lastRecord!=null && lastRecord.status == status )
			return;
		
		if(debug){
		Log.d(TAG,"onStatusChange:"+status);
		}
		StatusRecord statusRecord = new StatusRecord(status);
		statusRecords.add(statusRecord);
		
		if( lastRecord!=null ) {
			// Closing the previous record at the new record's start keeps the periods back to back
			// with no gap.
			lastRecord.endTime = statusRecord.startTime;
		}
		
		// Called only after the new record is added; it starts now, so the newest record is never
		// pruned.
		pruneRecords();
	}
	
	static final class StatusRecord {
		StatusManager.ActionStatus status;
		long startTime;
		/**
		 * 0 means the period is still open; getStaticRatio then measures it up to the current
		 * time.
		 */
		long endTime;
		
		StatusRecord(StatusManager.ActionStatus status){
			this.status = status;
			this.startTime = nowMillis();
		}
	}
	
	public static class Loc {
		
		Loc() {
			reset();
		}
		
		/**
		 * Clears every field and restarts startTime at the current monotonic time.
		 */
		void reset() {
			wifiSpots = new ArrayList<Hotspot>();
	    	bluetoothSpots = new ArrayList<Hotspot>();
			lat = 0;
			lng = 0;
			name = "";
			conf = 0;
			locType = LocType.Unknow; 
			count = 0;
			updateTime = 0;
			startTime = nowMillis();
		}
		
		/**
		 * The copy gets new hotspot lists holding the same Hotspot objects. address and type are
		 * not carried over.
		 */
		Loc copy()
		{
			Loc copy = new Loc();
			copy.lat = lat;
			copy.lng = lng;
			copy.name = name;
			copy.conf = conf;
			copy.locType = locType; 
			copy.count = count;
			copy.updateTime = updateTime;
			copy.startTime = startTime;
			
			copy.wifiSpots.addAll(wifiSpots);
			copy.bluetoothSpots.addAll(bluetoothSpots);
			return copy;
		}
		
       /**
        * Reverses toJson. Missing numbers read as NaN for doubles and 0 for longs, a missing name
        * reads as "", and hotspots come back with only their ID set.
        */
       static Loc parseJson(org.json.JSONObject json)
       {
       	Loc qloc = new Loc();
       	qloc.lat = json.optDouble("lat");
       	qloc.lng = json.optDouble("lng");
       	qloc.name = json.optString("name");
       	
       	qloc.startTime = json.optLong("startTime");
       	qloc.updateTime = json.optLong("updateTime");
       	qloc.count = json.optLong("count");
       	
       	// A missing type reads as 0, the first constant, Home.
       	qloc.locType = LocType.values()[json.optInt("type")];//type是LocType enum的ordinal值
       	
       	qloc.conf = (float)json.optDouble("conf");
       	
       	JSONArray aJsonArrWifi = json.optJSONArray("wifi");
       	if(aJsonArrWifi !=null)
       	{                            	
               for (int i = 0; i < aJsonArrWifi.length(); i++) {
                   String jsonObj;
                   try {
                       jsonObj = aJsonArrWifi.getString(i);
                       Hotspot spot = new Hotspot();
                       spot.setId(jsonObj);
                       qloc.wifiSpots.add(spot);
                   } catch (JSONException e) {
                       e.printStackTrace();
                   }
               }
       	}
        
       	// The same variable is reused for the Bluetooth array.
       	aJsonArrWifi = json.optJSONArray("bluetooth");
       	if(aJsonArrWifi !=null)
       	{                            	
               for (int i = 0; i < aJsonArrWifi.length(); i++) {
                   String jsonObj;
                   try {
                       jsonObj = aJsonArrWifi.getString(i);
                       Hotspot spot = new Hotspot();
                       spot.setId(jsonObj);
                       qloc.bluetoothSpots.add(spot);
                   } catch (JSONException e) {
                       e.printStackTrace();
                   }
               }
       	}
       	return qloc;
       }
        
		
		/**
		 * Hotspots are saved by ID only, and address and type are not written. A NaN or infinite
		 * number makes put throw, so the object is returned with only the keys written before it.
		 */
		JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put("lat",lat);
				json.put("lng",lng);
				json.put("name",name);
				json.put("startTime",startTime);
				json.put("updateTime",updateTime);
				json.put("count",count);
				json.put("type",locType.ordinal());
				json.put("conf",conf);
				
				JSONArray wifi = new JSONArray();
				for (Hotspot hotspot : wifiSpots) {
					wifi.put(hotspot.getId());
				}
				json.put("wifi",wifi);
				
				JSONArray bluetooth = new JSONArray();
				for (Hotspot hotspot : this.bluetoothSpots) {
					bluetooth.put(hotspot.getId());
				}
				json.put("bluetooth",bluetooth);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}

		
		/**
		 * The unit is whatever QHLocation.getDistance returns.
		 */
		double dis(Loc to){
			return QHLocation.getDistance(lat, lng, to.lat, to.lng);
		}
		
		double dis(double lat,double lng){
			return QHLocation.getDistance(lat, lng, this.lat, this.lng);
		}
		
		@Override
		public String toString() {
			return toJson().toString();
		}
		
		List<Hotspot> wifiSpots;
	    private List<Hotspot> bluetoothSpots;
	    public double lat;  
		public double lng;
		public String name;
		
		public LocAddress address;
		long startTime;
		public long updateTime;
		long count;
		public LocType locType;
		public float conf;
		/**
		 * The raw poi_cate string from the server, kept beside the mapped locType.
		 */
		public String type;
        private static java.text.SimpleDateFormat dayFormat = new java.text.SimpleDateFormat("yyyyMMdd");
        private static java.text.SimpleDateFormat timeFormat = new java.text.SimpleDateFormat("yy-MM-dd HH:mm:ss:SSS");
		

		/**
		 * Builds a place from one server entry whose "center" holds "lat,lng". If center lacks two
		 * comma-separated numbers, parseDouble or the array index throws, and this method does not
		 * catch it.
		 */
		static Loc parse(int type, JSONObject json, int i) {
		    Loc loc = new Loc();
			String center = json.optString("center");
			String[] cc = center.split(",");
			loc.lat = Double.parseDouble(cc[0]);
			loc.lng = Double.parseDouble(cc[1]);
		    
		    if(json.has("name")){
	            loc.name = json.optString("name");
		    }
			if(json.has("city")){
	            // The address is read only when the entry has a city.
	            loc.address = LocAddress.parseJosn(json);
	            if(loc.address!=null && json.has("aoi_addr")){
					loc.address.setAddrDesc(json.optString("aoi_addr"));//注意名字不一样
	            }
			}

            String s = json.optString("last_date");
            try {
            	// Values containing '-' use the full timestamp pattern, others the day-only
            	// pattern. An unparseable value leaves updateTime at 0.
            	if(s.contains("-"))
                    loc.updateTime = timeFormat.parse(s).getTime();
            	else loc.updateTime = dayFormat.parse(s).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
            
            loc.type = json.optString("poi_cate");
            loc.locType = LocType.Unknow;
            // HOME, COMPANY and SCHOOL map to Home, Office and School; any other value, or none,
            // stays Unknow, and Outdoor is never produced here.
            if("HOME".equals(loc.type))loc.locType = LocType.Home;
            else
            if("COMPANY".equals(loc.type))loc.locType = LocType.Office;
            else
            if("SCHOOL".equals(loc.type))loc.locType = LocType.School;
            
            // A missing score becomes NaN.
            loc.conf = (float)json.optDouble("score");

			return loc;
		}
	}
	
	/**
	 * Examples: Home then Office gives EnterOffice; Office then Home gives EnterHome, because
	 * entering wins over leaving; Home then School gives OutHome; School then Outdoor gives None.
	 * Unknow on either side gives None, and an Unknow input leaves the stored type as it was, so
	 * the first known type after start also gives None.
	 */
	protected final LocAction transitionFor(LocType newLoc) {
		LocType fromLoc = lastLocType;
		if(debug){
		Log.d(TAG, "getCurLocType:"+newLoc+",lastLocType:"+lastLocType);
		}
		
		if(newLoc!=LocType.Unknow){
			lastLocType = newLoc;
		}
		
		LocAction result = LocAction.None;
		if(fromLoc!=newLoc&&fromLoc!=LocType.Unknow&&newLoc!=LocType.Unknow){
		if(newLoc==LocType.Home)result = LocAction.EnterHome;
		else if(newLoc==LocType.Office)result = LocAction.EnterOffice;
		else if(fromLoc==LocType.Home)result = LocAction.OutHome;
		else if(fromLoc==LocType.Office)result = LocAction.OutOffice;
		}else result = LocAction.None;
		
		if(result!=LocAction.None){
			logger.log(result.toString()+":"+fromLoc+"=>"+newLoc);
		}
		
		return result;
	}
	
}
