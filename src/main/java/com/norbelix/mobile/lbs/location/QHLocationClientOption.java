/*
 * Holds the serializable options a client passes to QHLocationManager when asking for locations.
 * Most members store their value without checks. The exceptions are setCoorType, which accepts
 * only WGS84, GCJ02 or null, and the interval setters, which raise small intervals to 1000 ms or
 * mark the interval disabled. isIntervalMode reads only the network interval, and the manager uses
 * it to choose between a repeating task and a single request.
 */
package com.norbelix.mobile.lbs.location;

import java.io.Serializable;
import java.security.InvalidParameterException;

/**
 * 客户端定位参数。
 *
 */
public final class QHLocationClientOption implements Serializable {

	private static final long serialVersionUID = 483483613012903836L;

	/**
	 * 定位模式
	 */
	public static enum LocationMode {
		/**
		 * 高精度
		 */
		Hight_Accuracy,
		/**
		 * 节电
		 */
		Battery_Saving,
		/**
		 * 设备模式
		 */
		@Deprecated Device_Sensors
	}

	/**
	 * Sentinel -1 marking a disabled interval; although static, nothing in this class changes it.
	 */
	private static int disabledInterval = -1;

	private LocationMode locationMode = LocationMode.Battery_Saving;

	/**
	 * With this 6000 ms default, a new option is in interval mode; it becomes single-shot only
	 * when setInterval or setNetLocInterval gets a value of 0 or less.
	 */
	private long netLocInterval = 6000;

	/**
	 * Clamped the same way as the network interval, but isIntervalMode ignores it.
	 */
	private long gpsInterval = 6000;

	private float minDistance = 5;

	/**
	 * 是否打开GPS [默认值为true]
	 * 
	 **/
	private boolean openGps = true;

	/**
	 * GPS定位超时时间(ms) [默认为15 * 1000ms].
	 **/
	private long gpsTimeout = 15000;

	/**
	 * Default 30000 ms; setIndoorLocTimeOut stores any value, including zero or negative.
	 */
	private long indoorLocTimeout = 30000;

	/**
	 * 是否用单一精度设备控制网络定位精度 [默认为false].
	 **/
	private boolean accuracyEnable = false;

	/**
	 * 强制精度值 [默认为-1].
	 **/
	private int customAccuracy = -1;

	/**
	 * 网络定位精度 [默认为-1].
	 **/
	private int networkAccuracy = -1;

	/**
	 * 是否用IP定位 [默认为 false].
	 **/
	private boolean useIpLoc = false;

	/**
	 * 是否需要离线定位数据 true : 提供 false : 不提供 [默认为 true].
	 * 
	 **/
	private boolean offlineLocationEnable = true;

	/**
	 * Gps 定位是否提供卫星信息 [默认为 false].
	 **/
	private boolean gpsSatellitesEnable = false;

	/**
	 * <pre>
	 * 是否进行室内定位。（默认是false）
	 * </pre>
	 */
	private boolean indoorLoc = false;
	/**
	 * 指定定位请求语言（如果支持）。
	 */
	private String language = "";
	/**
	 * 指定网络定位超时时间
	 */
	private int timeout = 6000;

	/**
	 * <pre>
	 * 是否需要地址信息。默认不需要。
	 * 如果需要经纬度对应的地址信息，请指定。
	 * </pre>
	 */
	private boolean needAddress = false;

	/**
	 * 期望返回的经纬度坐标系统[WGS84，GCJ02]
	 */
	private String coorType = null;
	
	/**
	 * These factors and the beacon cache time are stored without range checks, and only
	 * savingFactor appears in toString.
	 */
	private float savingFactor = 0.3f;  //省电因子
	private float savingFactorHigh = 0.8f;
	private float savingFactorBle = 0.6f;
	private float savingFactorHighBle = 0.7f;
	private long beaconCacheTime = 35000L;

	/**
	 * 设置期望返回的坐标系统（WGS84或GCJ02，null表示不指定）。
	 * 
	 * @param coorType
	 *            坐标系统
	 */
	public final void setCoorType(String coorType) {
		this.coorType = coorType;
		if (coorType != null) {
			// null means no preference; any other string, including lowercase "wgs84", throws
			// InvalidParameterException.
			if (!coorType.equals("WGS84") && !coorType.equals("GCJ02")) {
				throw new InvalidParameterException("unknow coorType:" + coorType);
			}
		}
	}

	/**
	 * 获取坐标系统。
	 * 
	 * @see #setCoorType(String)
	 * @return 坐标系统
	 */
	public final String getCoorType() {
		return this.coorType;
	}

	/**
	 * 现在是否支持室内定位。
	 * @return 是否可以室内定位。
	 */
	public final boolean isIndoorLoc() {
		return indoorLoc;
	}

	/**
	 * 设置是否支持室内定位,默认是false
	 *
	 */
	public final void setIndoorLoc(boolean indoorLoc) {
		this.indoorLoc = indoorLoc;
	}

	/**
	 * 获取定位语言。
	 * @see #setLanguage(String)
	 *
	 */
	public final String getLanguage() {
		return this.language;
	}

	/**
	 * 设置定位语言。
	 *
	 */
	public final void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * 是否打开GPS。
	 *
	 */
	public final boolean isOpenGps() {
		return this.openGps;
	}

	/**
	 * 设置是否打开GPS。
	 *
	 */
	public final void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public QHLocationClientOption() {
	}

	/**
	 * True unless the network interval equals -1, so setGpsInterval(0) on its own does not switch
	 * the manager to a single request.
	 */
	final boolean isIntervalMode() {
		return netLocInterval != disabledInterval;
	}

	/**
	 * 设置定位时间间隔(ms)，建议时间间隔不要少于1000ms，默认为6000ms。<br/>
	 * <b>注意：</b>如果intervel小于等于0，则认为是disable状态，既不做周期定位。
	 */
	public final void setInterval(long interval) {
		// Applies the same value and clamping to both intervals, so one call can enable or disable
		// both.
		setNetLocInterval(interval);
		setGpsInterval(interval);
	}

	public final void setNetLocInterval(long interval) {
		// Examples: 0 or -5 gives -1 (disabled), 500 gives 1000, and 3000 stays 3000.
		if (interval <= 0) {
			this.netLocInterval = disabledInterval;
		} else {
			this.netLocInterval = interval;
			if (this.netLocInterval < 1000)
				this.netLocInterval = 1000;
		}
	}

	public final void setGpsInterval(long interval) {
		if (interval <= 0) {
			this.gpsInterval = disabledInterval;
		} else {
			this.gpsInterval = interval;
			if (this.gpsInterval < 1000)
				this.gpsInterval = 1000;
		}
	}

	
	@Deprecated
	public final void setScanSpan(int customerScanSpan) {
		this.setInterval(customerScanSpan);
	}

	@Deprecated
	public final int getScanSpan() {
		// Narrows the network interval to int; a disabled interval reads as -1.
		return (int) (this.getInterval());
	}

	/**
	 * 获取定位时间间隔。
	 * @see #setInterval(long)
	 * @see #setNetLocInterval(long)
	 * @return 位时间间隔
	 */
	public final long getInterval() {
		// Returns the network interval only; a different GPS interval is read through
		// getGpsInterval.
		return this.netLocInterval;
	}

	public final long getGpsInterval() {
		return this.gpsInterval;
	}

	/**
	 * 设置定位模式，默认为低功耗。
	 *
	 */
	public final void setLocationMode(LocationMode locationMode) {
		this.locationMode = locationMode;
	}

	/**
	 * 获取定位功能模式。
	 * @see #setLocationMode(LocationMode)
	 * @return 定位功能模式
	 */
	public final LocationMode getLocationMode() {
		return locationMode;
	}

	/**
	 * 获取定位产品中控制请求GPS的最小距离
	 * 间隔。
	 * @return 间隔距离
	 */
	public final float getMinDistance() {
		return minDistance;
	}

	/**
	 * 设置GPS间隔距离。默认为5。
	 */
	public final void setMinDistance(float minDistance) {
		this.minDistance = minDistance;
	}

	/**
	 * 获取GPS定位的超时时间(ms)
	 * @return GPS定位的超时时间。
	 */
	public final long getGpsTimeOut() {
		return gpsTimeout;
	}

	/**
	 * 设置GPS定位的超时时间
	 * @param timeOut 超时时间(ms)
	 */
	public final void setGpsTimeOut(long timeOut) {
		// Stored as given, with no lower bound.
		this.gpsTimeout = timeOut;
	}

	public final long getIndoorLocTimeOut() {
		return indoorLocTimeout;
	}

	public final void setIndoorLocTimeOut(long timeOut) {
		this.indoorLocTimeout = timeOut;
	}

	/**
	 * 获取定位是否强制精度。
	 * @see #setCustomAccuracy(int)
	 * @return 定位是否强制精度
	 */
	public final boolean getAccuracyEnable() {
		return accuracyEnable;
	}

	/**
	 * <pre>
	 * 设置是否用单一精度设备控制网络定位精度，默认为false。
	 * </pre>
	 * 
	 * @param accuracyEnable
	 *            是否强制精度
	 */
	public final void setAccuracyEnable(boolean accuracyEnable) {
		this.accuracyEnable = accuracyEnable;
	}

	/**
	 * 获取强制精度值。
	 * @see #setAccuracyEnable(boolean)
	 * @return 强制精度值
	 */
	public final int getCustomAccuracy() {
		return customAccuracy;
	}

	/**
	 * 设置强制精度值(Android精度)。
	 */
	public final void setCustomAccuracy(int customAccuracy) {
		this.customAccuracy = customAccuracy;
	}

	/**
	 * 获取网络定位精度。
	 * @return 网络定位精度
	 */
	public final int getNetworkAccuracy() {
		return networkAccuracy;
	}

	/**
	 * 设置网络定位精度（米）。
	 */
	public final void setNetworkAccuracy(int networkAccuracy) {
		this.networkAccuracy = networkAccuracy;
	}

	/**
	 * 是否允许SDK内启用离线定位功能。
	 * @param enable
	 *            true表示允许SDK内启用离线定位功能
	 */
	public final void setOfflineLocationEnable(boolean enable) {
		this.offlineLocationEnable = enable;
	}

	/**
	 * 是否允许SDK内启用离线定位功能。
	 * @return true则为允许SDK内启用离线定位功能
	 */
	public final boolean isOfflineLocationEnable() {
		return offlineLocationEnable;
	}

	/**
	 * 设置网络定位超时时间(ms)。
	 */
	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * 获取网络定位超时时间。
	 * @see #setTimeout(int)
	 * @return 超时时间(ms)
	 */
	public final int getTimeout() {
		return timeout;
	}

	/**
	 * 定位结果是否需要包含卫星数数据。
	 *
	 */
	public final boolean isGpsSatellitesEnable() {
		return gpsSatellitesEnable;
	}

	/**
	 * 设置定位返回结果是否需要包含地址信息。
	 * 
	 */
	public final void setNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	/**
	 * 设置是否使用IP地址定位。
	 */
	public final void setUseIpLoc(boolean useIpLoc) {
		this.useIpLoc = useIpLoc;
	}

	/**
	 * 获取是否使用IP地址定位。
	 */
	public final boolean getUseIpLoc() {
		return this.useIpLoc;
	}

	/**
	 * 获取定位返回结果是否需要包含地址信息。
	 * @see #setNeedAddress(boolean)
	 * @return 是否包含地址信息
	 */
	public final boolean getNeedAddress() {
		return needAddress;
	}

	/**
	 * 设置定位返回结果是否需要包含卫星数数据。
	 */
	public final void setGpsSatellitesEnable(boolean enable) {
		this.gpsSatellitesEnable = enable;
	}

	@Override
	public final String toString() {
		// Prints a subset of the options; mInterval is the network interval.
		return "QHLocationClientOption [mMode=" + locationMode + ", mInterval=" + netLocInterval
				+ ", mMinDistance=" + minDistance + ", mUseGps=" + openGps
				+ ", offlineLocationEnable=" + offlineLocationEnable + ", gpsSatellitesEnable="
				+ gpsSatellitesEnable + ", timeout=" + timeout + ",isNeedAddress=" + needAddress
				+ ",savingFactor=" + savingFactor + ",mGpsInterval=" + gpsInterval + "]";
	}

	public final float getSavingFactor() {
		return savingFactor;
	}

	public final void setSavingFactor(float savingFactor) {
		this.savingFactor = savingFactor;
	}

	public final float getSavingFactorHigh() {
		return savingFactorHigh;
	}

	public final void setSavingFactorHigh(float savingFactorHigh) {
		this.savingFactorHigh = savingFactorHigh;
	}

	public final void setSavingFactorBle(float savingFactorBle) {
		this.savingFactorBle = savingFactorBle;
	}

	public final float getSavingFactorBle() {
		return savingFactorBle;
	}

	public final void setSavingFactorHighBle(float savingFactorHighBle) {
		this.savingFactorHighBle = savingFactorHighBle;
	}

	public final float getSavingFactorHighBle() {
		return savingFactorHighBle;
	}

	public final void setBeaconCacheTime(long beaconCacheTime) {
		this.beaconCacheTime = beaconCacheTime;
	}
	
	public final long getBeaconCacheTime() {
		return this.beaconCacheTime;
	}

}
