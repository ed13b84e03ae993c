/*
 * QHLocation extends the Android Location with a result type, a satellite count, a
 * coordinate-system label, an address and indoor data. The copy constructor and set() first copy
 * the base Location fields, then take over the extra fields by reference, so both objects share
 * the same address and indoor list. The address getters read through the address object and return
 * null or an empty string when it is absent. For serialization, writeReplace swaps in a SerialForm
 * snapshot, and readResolve on that snapshot rebuilds a fresh QHLocation.
 */
package com.norbelix.mobile.lbs.location;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.norbelix.mobile.lbs.location.ap.Util;

import java.io.Serializable;
import java.util.List;

/**
 * 地理位置信息。
 * <p>
 * 一般情况下，此类中包括位置的经纬度、定位精度、定位类型、对应地址等信息。开发者可使用此类中包含的信息来做进一步的功能开发。
 * <p>
 *
 */
public final class QHLocation extends Location implements Serializable {

	private static final long serialVersionUID = -5602154974824949809L;
	
	/**
	 * 不带地址定位，即最原始的定位结果。
	 */
    public final static int eLocation_Type_None = 0;
    
    /**
     * GPS定位结果
     */
    public final static int eLocation_Type_Gps = 1;
    
    /**
     * wifi定位结果
     */
    public final static int eLocation_Type_Wifi = 2;
    
    /**
     * 混合定位结果
     */
    public final static int eLocation_Type_Hybrid = 3;
    
    /**
     * 网络定位结果
     */
    public final static int eLocation_Type_Cell = 4;
    
    /**
     * 其他定位结果
     */
    public final static int eLocation_Type_Other = 5;
    
    /**
     * 离线定位结果
     */
    public final static int eLocation_Type_Offline = 6;
    
    /**
     * 基站定位结果
     */
    public final static int eLocation_Type_BaseStation = 7;

    /**
     * Defaults to 0, which is eLocation_Type_None, until setType is called.
     */
    private int type = 0;

    private int satellites;
    /**
     * Starts as an empty string, not null, so getCoorType returns "" until a value is set.
     */
    private String coorType = "";
    
    private LocAddress address;
    private IndoorLocInfo indoorLocInfo;
    private List<IndoorPoiInfo> indoorPoiInfoList;
    
    /**
     * The extra fields are copied as references, not cloned, so a later change to the shared
     * address or list is seen through both objects.
     */
    public QHLocation(QHLocation location) {
        super(location);
        this.type = location.type;
        this.satellites = location.satellites;
        this.address = location.address;
        this.coorType = location.coorType;
        this.indoorLocInfo = location.indoorLocInfo;
        this.indoorPoiInfoList = location.indoorPoiInfoList;
    }

    public QHLocation(String provider) {
        super(provider);
    }

    /**
     * super.set copies only the base Location state, so the six extra fields must be copied here
     * as well.
     */
    public final void set(QHLocation location) {
        super.set(location);
        this.type = location.type;
        this.satellites = location.satellites;
        this.address = location.address;
        this.coorType = location.coorType;
        this.indoorLocInfo = location.indoorLocInfo;
        this.indoorPoiInfoList = location.indoorPoiInfoList;
    }

    /**
	 * 获取定位结果类型。
     * @return eLocation_Type_None, eLocation_Type_Gps,
     *         eLocation_Type_Wifi,
     *         eLocation_Type_Hybrid, eLocation_Type_Cell,
     *         eLocation_Type_Other, eLocation_Type_Offline , eLocation_Type_BaseStation
     */
    public final int getType() {
        return this.type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    /**
     * 判断定位结果是否来自于GPS
     * @return true或false
     */
    public final boolean isGps() {
        // Both tests must pass: a result of type 1 whose provider is the network provider gives
        // false, and so does a gps-provider result with any other type.
        return (getType() == eLocation_Type_Gps)
                && LocationManager.GPS_PROVIDER.equals(getProvider());
    }

    /**
     * 获取当前GPS定位可用的卫星数目。注意：只有在GPS定位时才可用。
     * @return 卫星数目
     */
    public final int getSatellites() {
        return this.satellites;
    }

    /**
     * 设置卫星数目
     * @param satellites 卫星数目
     */
    public final void setSatellites(int satellites) {
        this.satellites = satellites;
    }

    /**
     * 计算指定两个经纬度之间的距离。
     * @param lat1 纬度一（单位：度）。
     * @param lon1 经度一（单位：度）。
     * @param lat2 纬度二（单位：度）。
     * @param lon2 经度二（单位：度）。
     * @return 两个指定经纬度之间的距离（米）。
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        // Location.distanceBetween writes the distance in metres into results[0] as a float, which
        // is then widened to double.
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

	@SuppressLint("NewApi")
	final void resetTime() {
		setTime(System.currentTimeMillis());
		// setElapsedRealtimeNanos exists only from API 17, so older devices get just the
		// wall-clock time. A failure in the call is printed, and the time already set is kept.
		if (Build.VERSION.SDK_INT >= 17) {
			try {
				setElapsedRealtimeNanos(Util.elapsedRealtimeNanos());
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final String toString() {
		// Adds the type and the raw time to the base description, with the other values repeated
		// in a fixed order.
		return "(" + super.toString() + "): speed=" + getSpeed() + ",accuracy=" + getAccuracy()
				+ ",lat=" + getLatitude() + ",lng=" + getLongitude() + ",type=" + getType()
				+ ",time=" + getTime();
	}

	@Deprecated
	public final String getAddrStr() {
		// Returns "" rather than null when there is no address, unlike the other address getters
		// below.
		return address == null ? "" : address.getAddrDesc();
	}

	public final LocAddress getAddress() {
		return address;
	}

	public final void setAddress(LocAddress address) {
		this.address = address;
	}

	public final IndoorLocInfo getIndoorLocInfo() {
		return indoorLocInfo;
	}

	public final void setIndoorLocInfo(IndoorLocInfo indoorLocInfo) {
		this.indoorLocInfo = indoorLocInfo;
	}

	public final List<IndoorPoiInfo> getIndoorPoiInfoList() {
		return indoorPoiInfoList;
	}

	public final void setIndoorPoiInfoList(List<IndoorPoiInfo> indoorPoiInfoList) {
		this.indoorPoiInfoList = indoorPoiInfoList;
	}

	/**
	 * 是否包含室内信息
	 * @return true或false
	 */
	public final boolean hasIndoorInfo() {
		// True only when both the indoor info and the POI list are set; either one alone gives
		// false.
		return indoorLocInfo != null && indoorPoiInfoList != null;
	}

	/**
	 * 是否包含地址信息
	 * @return true或false
	 */
	public final boolean hasAddress() {
		return address != null;
	}


	/**
	 * 获取行政区划码。
	 * @return 行政区域码
	 */
	@Deprecated 
	public final String getAdcode() {
		return address == null ? null : address.getAdcode();
	}

	/**
	 * 获取门牌号。
	 * @return 门牌号
	 */
	@Deprecated 
	public final String getStreetNumber()
	{
		return address == null ? null : address.getStreetNumber();
	}

	/**
	 * 获取街道信息。
	 * @return 街道信息
	 */
	@Deprecated 
	public final String getStreet() {
		return address == null ? null : address.getStreet();
	}

	/**
	 * 获取省份信息。
	 * @return 省份信息
	 */
	@Deprecated 
	public final String getProvince() {
		return address == null ? null : address.getProvince();
	}

	/**
	 * 获取城市信息。
	 * @return 城市信息
	 */
	@Deprecated 
	public final String getCity() {
		return address == null ? null : address.getCity();
	}

	/**
	 * 获取区县信息。
	 * @return 区县信息
	 */
	@Deprecated 
	public final String getDistrict() {
		return address == null ? null : address.getDistrict();
	}
	
	/**
	 * 获取位置的经纬度坐标系统。（WGS84, GCJ02）
	 * @return 系统代码
	 */
	public final String getCoorType(){
		 return coorType;
	}
	
	public final void setCoorType(String coorType){
		this.coorType = coorType;
	}

	/**
	 * Location is not Serializable and has no no-arg constructor, so a QHLocation is written as a
	 * SerialForm and read back as a new QHLocation.
	 */
	private Object writeReplace() {
		return new SerialForm(this);
	}

	/**
	 * Holds a plain copy of the location, because the base Location class cannot be rebuilt by
	 * default deserialization. Altitude, speed, bearing and accuracy are boxed so that null can
	 * mean the matching has-flag was false.
	 */
	private static final class SerialForm implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String provider;
		private final long time;
		private final long elapsedRealtimeNanos;
		private final double latitude;
		private final double longitude;
		private final Double altitude;
		private final Float speed;
		private final Float bearing;
		private final Float accuracy;
		private final int type;
		private final int satellites;
		private final String coorType;
		/**
		 * These objects go through default serialization with the snapshot, so writing fails with
		 * NotSerializableException if the object held is not serializable.
		 */
		private final LocAddress address;
		private final IndoorLocInfo indoorLocInfo;
		private final List<IndoorPoiInfo> indoorPoiInfoList;

		SerialForm(QHLocation location) {
			provider = location.getProvider();
			time = location.getTime();
			elapsedRealtimeNanos = location.getElapsedRealtimeNanos();
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			// Reading getAltitude alone would store 0.0 even when there is no altitude, so absence
			// is kept as null.
			altitude = location.hasAltitude() ? location.getAltitude() : null;
			speed = location.hasSpeed() ? location.getSpeed() : null;
			bearing = location.hasBearing() ? location.getBearing() : null;
			accuracy = location.hasAccuracy() ? location.getAccuracy() : null;
			type = location.type;
			satellites = location.satellites;
			coorType = location.coorType;
			address = location.address;
			indoorLocInfo = location.indoorLocInfo;
			indoorPoiInfoList = location.indoorPoiInfoList;
		}

		/**
		 * The optional values are set only when present, because each Location setter also turns
		 * on its has-flag. A location with no speed therefore comes back with hasSpeed still
		 * false.
		 */
		private Object readResolve() {
			QHLocation location = new QHLocation(provider);
			location.setTime(time);
			location.setElapsedRealtimeNanos(elapsedRealtimeNanos);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			if (altitude != null) location.setAltitude(altitude);
			if (speed != null) location.setSpeed(speed);
			if (bearing != null) location.setBearing(bearing);
			if (accuracy != null) location.setAccuracy(accuracy);
			// The nested class can write the private fields directly, which avoids setters and
			// restores the values exactly as stored.
			location.type = type;
			location.satellites = satellites;
			location.coorType = coorType;
			location.address = address;
			location.indoorLocInfo = indoorLocInfo;
			location.indoorPoiInfoList = indoorPoiInfoList;
			return location;
		}
	}
}
