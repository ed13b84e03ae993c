/*
 * Holds one place detection result: a place type code, an enter/exit status, confidence,
 * timestamp, optional location, an address kept as a JSON string, and indoor location and POI
 * strings. Callers read it through the QDetectedResult getters with category 1, and setters let
 * detection code update type, time, status and the other fields after creation. writeToParcel and
 * the private Parcel constructor move the same eight fields in one fixed order, and CREATOR uses
 * that constructor. getPlaceTypeName fills a static code-to-name map on its first call.
 */
package com.qihoo.activityrecog;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.norbelix.mobile.lbs.location.LocAddress;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief	place detection result
 */
public class QUserPlace implements Parcelable, QDetectedResult {
	
	/**
	 * These codes are static but not final, so they can be reassigned and cannot be used as switch
	 * case labels. kPlaceUnknown has no entry in the name map.
	 */
	public static int kPlaceUnknown = 0;
	public static int kPlaceParkedCar = 10;
	
	public static int kPlaceHome = 101;
	public static int kPlaceOffice = 102;
	public static int kPlaceSchool = 103;
	public static int kPlaceMall = 104;
	public static int kPlaceHospital = 105;
	public static int kPlaceRailwayStation = 106;
	public static int kPlaceAirport = 107;
	public static int kPlaceHotel = 108;
	public static int kPlaceParkingLot = 109;
	public static int kPlaceSports = 110;
	public static int kPlaceAttraction = 111;

	/**
	 * Values for status; setStatus stores one of them, and the default 0 is kStatusUnkown.
	 */
	public static int kStatusUnkown = 0;
	public static int kStatusEnter = 1;
	public static int kStatusExit = 2;
	
	/**
	 * Shared by all instances and empty until the first getPlaceTypeName call fills it.
	 */
	private static HashMap<Integer, String> placeNames = new HashMap<Integer, String>();

	private int type = kPlaceUnknown;	//type of place
	private int confidence = 0;
	private int status = 0;		//in/out
	private long time = 0;
	private Location location = null;
	/**
	 * Defaults to "", so getAddress returns null until an address is set.
	 */
	private String addressJson = ""; //json format
	
	private String indoorLocation = "";
	private String indoorPoi = "";

	public QUserPlace(int type, int confidence, long time, Location location) {
		
		this.type = type;
		this.confidence = confidence;
		this.time = time;
		this.location = location;
	}
	
	public QUserPlace(int type, int confidence, long time, Location location, String address, String indoorLocation, String indoorPoi) {
		
		this.type = type;
		this.confidence = confidence;
		this.time = time;
		this.location = location;
		this.addressJson = address;
		this.indoorLocation = indoorLocation;
		this.indoorPoi = indoorPoi;
	}
	
	@Override
	public int getType() {
		return type;
	}
	
	@Override
	public int getCategory() {
		
		// Category 1 marks a place result, and QMotionActivity returns 0.
		return 1;
	}

	@Override
	public int getConfidence() {
		return confidence;
	}

	@Override
	public long getTime() {
		return time;
	}

	@Override
	public Location getLocation() {
        return location;
	}

	/**
	 * Parses the JSON again on every call. Null, empty or malformed input gives null, and a
	 * JSONException is printed, not thrown.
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

	@Override
	public int getStatus() {
		return status;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public void setTime(long time) {
		this.time = time;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setConfidence(int confidence) {
		this.confidence = confidence;
	}
	
	public void setLocation(Location location) {
		this.location = location;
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
	
	/**
	 * The map is keyed by the values the constants hold at the first call, and it is not rebuilt
	 * if they change later. Example: 101 gives "Home", while 0 (kPlaceUnknown) or 999 gives
	 * "Place".
	 */
	public static String getPlaceTypeName(int type) {
		
		if (placeNames.isEmpty()) {
			
			placeNames.put(QUserPlace.kPlaceParkedCar, "Parking");
			placeNames.put(QUserPlace.kPlaceHome, "Home");
			placeNames.put(QUserPlace.kPlaceOffice, "Office");
			placeNames.put(QUserPlace.kPlaceSchool, "School");
			placeNames.put(QUserPlace.kPlaceMall, "Mall");
			placeNames.put(QUserPlace.kPlaceHospital, "Hospital");
			placeNames.put(QUserPlace.kPlaceRailwayStation, "RailwayStation");
			placeNames.put(QUserPlace.kPlaceAirport, "Airport");
			placeNames.put(QUserPlace.kPlaceHotel, "Hotel");
			placeNames.put(QUserPlace.kPlaceParkingLot, "ParkingLot");
			placeNames.put(QUserPlace.kPlaceSports, "Sports");
			placeNames.put(QUserPlace.kPlaceAttraction, "Attraction");
		}

		return placeNames.containsKey(type) ? placeNames.get(type) : "Place";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the reads in QUserPlace(Parcel): int type, confidence, status,
	 * long time, location, then three strings.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.type);
		dest.writeInt(this.confidence);
		dest.writeInt(this.status);
		dest.writeLong(this.time);
		dest.writeParcelable(this.location, 0);
		dest.writeString(this.addressJson);
		dest.writeString(this.indoorLocation);
		dest.writeString(this.indoorPoi);
	}

	/**
	 * Reads the fields in the order writeToParcel wrote them; Location's class loader rebuilds the
	 * nested location, which may be null.
	 */
	private QUserPlace(Parcel in) {
		
		this.type = in.readInt();
		this.confidence = in.readInt();
		this.status = in.readInt();
		this.time = in.readLong();
		this.location = in.readParcelable(Location.class.getClassLoader());
		this.addressJson = in.readString();
		this.indoorLocation = in.readString();
		this.indoorPoi = in.readString();
	}

	/**
	 * Parcelable requires this public static field, and Android uses it to rebuild instances from
	 * a Parcel.
	 */
	public static final Parcelable.Creator<QUserPlace> CREATOR = new Parcelable.Creator<QUserPlace>() {
		@Override
		public QUserPlace createFromParcel(Parcel source) {
			return new QUserPlace(source);
		}

		@Override
		public QUserPlace[] newArray(int size) {
			return new QUserPlace[size];
		}
	};

}
