/*
 * Holds one motion recognition result: an activity type code, confidence, status, timestamp,
 * optional location, an address kept as a JSON string, and indoor location and POI strings.
 * Callers read it through the QDetectedResult getters, and getAddress turns the stored JSON into a
 * LocAddress on each call. writeToParcel and the private Parcel constructor move the same eight
 * fields in one fixed order, and CREATOR uses that constructor. getActivityName fills a static
 * code-to-name map on its first call and looks names up there after that.
 */
package com.qihoo.activityrecog;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.norbelix.mobile.lbs.location.LocAddress;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief	activity recognition result
 *
 */
public class QMotionActivity implements Parcelable, QDetectedResult {

	/**
	 * Activity codes stored in type. Codes 7 to 14 and 16 to 19 have no constant, and
	 * getActivityName turns any code outside this set into "Unknown".
	 */
	public static final int kActivityUnknown = 0;
	public static final int kActivityStill = 1; //静止
	public static final int kActivityTilting = 2; //倾斜
	public static final int kActivityWalking = 3; //步行
	public static final int kActivityRunning = 4; //跑步
	public static final int kActivityCycling = 5; //骑车
	public static final int kActivityDriving = 6; //行车
	public static final int kActivityOther = 15;
	
	public static final int kActivityAsleep = 20;
	public static final int kActivityAwake = 21;

	/**
	 * Shared by all instances and empty until the first getActivityName call fills it.
	 */
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, String> activityNames = new HashMap<Integer, String>();

	
	private int type = kActivityUnknown;	//type of activity
	private int confidence = 0;
	/**
	 * No constructor or setter shown here assigns status, so it stays 0 unless the object was
	 * rebuilt from a Parcel.
	 */
	private int status = 0; //status
	private long time = 0;
	private Location location = null;
	/**
	 * Defaults to "", so getAddress returns null until an address is set. The seven-argument
	 * constructor or setAddress may also store null, which getAddress also handles.
	 */
	private String addressJson = ""; //address json

	private String indoorLocation = ""; //indoor location
	private String indoorPoi = "";
	
	
	public QMotionActivity() {
		
	}
	
	public QMotionActivity(int type, int confidence, long time) {
		
		this.type = type;
		this.confidence = confidence;
		this.time = time;
	}
	
	public QMotionActivity(int type, int confidence, long time, Location location) {
		
		this.type = type;
		this.confidence = confidence;
		this.time = time;
		this.location = location;
	}
	
	public QMotionActivity(int type, int confidence, long time, Location location, String address, String indoorLocation, String indoorPoi) {
		
		this.type = type;
		this.confidence = confidence;
		this.time = time;
		this.location = location;
		this.addressJson = address;
		this.indoorLocation = indoorLocation;
		this.indoorPoi = indoorPoi;
	}
	
	/**
	 * The map is filled only when it is empty, so the first call builds it and later calls just
	 * look names up. For example, type 3 gives "Walking", while type 7 has no entry and gives
	 * "Unknown", the same as code 0.
	 */
	public static String getActivityName(int type) {
		
		if (activityNames.isEmpty()) {
			
			activityNames.put(kActivityUnknown, "Unknown");
			activityNames.put(kActivityStill, "Still");
			activityNames.put(kActivityTilting, "Tilting");
			activityNames.put(kActivityWalking, "Walking");
			activityNames.put(kActivityRunning, "Running");
			activityNames.put(kActivityCycling, "Cycling");
			activityNames.put(kActivityDriving, "Driving");
			activityNames.put(kActivityOther, "Other");
			activityNames.put(kActivityAsleep, "Asleep");
			activityNames.put(kActivityAwake, "Awake");
		}

		return activityNames.containsKey(type) ? activityNames.get(type) : "Unknown";
	}
	
	@Override
	public int getType()
	{
		return type;
	}

	public String getActivityName() {
		
		return getActivityName(type);
	}
	/**
	 * Category 0 marks a motion result, and QUserPlace returns 1 for place results.
	 */
	@Override
	public int getCategory()
	{
		return 0;
	}
	
	@Override
	public int getConfidence()
	{
		return confidence;
	}
	
	public void setConfidence(int confidence)
	{
		this.confidence = confidence;
	}
	
	@Override
	public int getStatus()
	{
		return status;
	}
	
	@Override
	public long getTime()
	{
		return time;
	}

	@Override
	public Location getLocation() {
		return location;
	}
	
	public void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * Parses the stored JSON again on every call and returns a new object each time. Null, empty
	 * or malformed JSON gives null; a JSONException is printed, not thrown.
	 */
	@Override
	public LocAddress getAddress() {
		
		LocAddress addr = null;
		if (addressJson!= null && !addressJson.isEmpty()) {
			try {
				addr = LocAddress.parseJosn(new JSONObject(addressJson));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
        return addr;
	}
	
	public String getAddrJSONString() {
		return addressJson;
	}

	@Override
	public String getIndoorLocation() {
		
		return indoorLocation;
	}
	
	@Override
	public String getIndoorPOI() {

		return indoorPoi;
	}
	
	public void setAddress(String address) {
		
		this.addressJson = address;
	}
	
	public void setIndoorLocation(String indoorLocation) {
		this.indoorLocation = indoorLocation;
	}
	
	public void setIndoorPOI(String indoorPoi) {
		this.indoorPoi = indoorPoi;
	}

	@Override
	public int describeContents() {
		
		return 0;
	}

	/**
	 * The order here (int type, confidence, status, long time, location, then three strings) must
	 * match the reads in QMotionActivity(Parcel). Reordering either side shifts every later field
	 * on read.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeInt(this.type);
		dest.writeInt(this.confidence);
		dest.writeInt(this.status);
		dest.writeLong(this.time);
		// writeParcelable accepts a null location, and readParcelable restores it as null.
		dest.writeParcelable(this.location, 0);
		dest.writeString(this.addressJson);
		dest.writeString(this.indoorLocation);
		dest.writeString(this.indoorPoi);
	}

	private QMotionActivity(Parcel in) {
		
		this.type = in.readInt();
		this.confidence = in.readInt();
		this.status = in.readInt();
		this.time = in.readLong();
		// Location's class loader is passed so the nested Parcelable can be rebuilt.
		this.location = in.readParcelable(Location.class.getClassLoader());
		this.addressJson = in.readString();
		this.indoorLocation = in.readString();
		this.indoorPoi = in.readString();
	}

	/**
	 * Parcelable requires this public static field, and Android uses it to rebuild instances from
	 * a Parcel.
	 */
	public static final Parcelable.Creator<QMotionActivity> CREATOR = new Parcelable.Creator<QMotionActivity>() {
		@Override
		public QMotionActivity createFromParcel(Parcel source) {
			return new QMotionActivity(source);
		}

		@Override
		public QMotionActivity[] newArray(int size) {
			return new QMotionActivity[size];
		}
	};
}
