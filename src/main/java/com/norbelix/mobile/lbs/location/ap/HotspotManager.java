/*
 * Gathers the inputs for a network location request into a LocationParam: nearby and connected
 * cells and Wi-Fi hotspots, optional beacons, a recent GPS fix and device fields.
 * getLocationParamString then serializes the filled param. start creates the scanners and system
 * services once, and getHotspots and getCellString call checkStarted so that scanning starts
 * lazily. stop halts scanning and clears the started flag, so a later call starts it again. The
 * public static timing fields are shared by every instance and set the scan and cache durations
 * that getHotspots passes on.
 */
package com.norbelix.mobile.lbs.location.ap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.norbelix.mobile.lbs.location.beacon.QBeaconManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;

public class HotspotManager {
	
	public interface QBeaconResultListener {
		public void onBeaconInfo(String beaconInfo);
	}
	
	/**
	 * All of these timing values are read on every getHotspots call, so changing one affects every
	 * instance at once.
	 */
	public static long cellScanTime = 30000;
	
	public static long wifiScanTime = 8000;
	
	public static long firstWifiScanTime = 5000;

	public static long cellCacheTime = 10000;
	
	public static long wifiCacheTime = 3000;
	
	public static long cellForceRefreshTime = 60000;
	
	public static long wifiForceRefreshTime = 30000;
	
	
	
	private boolean started = false;
	
	private CellScanner cellManager;

	private WifiScanner wifiManager;
	
	private TelephonyManager telephonyManager;
	
	private LocationManager locationManager;

	private QBeaconManager beaconManager;
	
	private ConnectivityManager connectivityManager;
	
	private String deviceId;
	
	private String verifyId;
	
	private Context context;
	
	public String userId;
	
	private String packageName;
	
	private String localIpAddress;
	
	private long lastIpTime = 0;	
	
	public HotspotManager(Context ctx) {
		context = ctx;
	}

	@SuppressLint("MissingPermission")
	public void start(){
		
		
		 // Repeated calls return early once started. If anything below throws, started stays false
		 // and the next call rebuilds the scanners.
		 if(started){
			 	return;
		 }
		try {
			cellManager = new CellScanner(context);
			wifiManager = new WifiScanner(context);
			beaconManager = QBeaconManager.getInstance(context);
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			packageName = context.getPackageName();

			// The device-id lookup is guarded on its own, so a refused lookup does not keep the
			// scanners from starting.
			try {
				deviceId = telephonyManager.getDeviceId();
			} catch (Exception e) {
				e.printStackTrace();
			}
			verifyId = DeviceUtils.getVerifyId(context);

			cellManager.start();
			wifiManager.start();

			started = true;
			
			Util.d("HotspotManager start, deviceID:"+deviceId);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must follow a successful start, because cellManager and wifiManager are dereferenced without
	 * null checks.
	 */
	public void stop() {
		cellManager.stop();
		wifiManager.stop();
		if (beaconManager != null){
			beaconManager.stopScan();
		}
		
		started = false;
		
		Util.d("HotspotManager stop");
	}

	public int getMcc(){
		return cellManager.getMcc();
	}
	
	private void checkStarted() {
		if(!started){
			start();
		}
	}
	
	public boolean isNetAvailable(){
		boolean active = false;
		// Stays false until start has obtained the connectivity service.
		if(connectivityManager !=null){
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			active = activeNetworkInfo != null && activeNetworkInfo.isAvailable();
		}
		return active;
	}
	
	public boolean isWifiEnable(){
		return wifiManager.isWifiEnabled();
	}
	
	public String getDeviceID() {
		// Retries the lookup while the id is still null, and re-reads verifyId once an id is
		// obtained; errors leave the id null.
		if (deviceId == null && telephonyManager !=null) {
			try {
				deviceId = telephonyManager.getDeviceId();
				if (deviceId != null) {
					verifyId = DeviceUtils.getVerifyId(context);
				}
			} catch (Throwable e) {
			}
		}
		return deviceId;
	}	
	
	public String getCellString(){
		try{
			checkStarted();
			//cell戳
			cellManager.scan(10000);
			//周围基站
			List<Hotspot> list = cellManager.getHotspots(5000, 30000);
			//连接基站
			Hotspot hotspot = cellManager.getConnectedHotspot();
			// The connected cell only gates the result and is never appended: an empty list with a
			// connected cell returns "", and with neither present the method returns null.
			if( (list!=null && !list.isEmpty() ) || hotspot != null ){

				StringBuilder sb = new StringBuilder();
				 if( list != null ){
					// Two hotspots render as "&bt=id1,65+id2,70".
					for(int i = 0, len = list.size(); i < len ; i++) {
						if(i==0){
							sb.append("&bt=").append(list.get(i).getLocationInfo());
						}else{
							sb.append("+").append(list.get(i).getLocationInfo());
						}
					}
				}
				return sb.toString();
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 计算当前时间到gps时间的差值，Android4.2及以上使用elapsedRealtimeNanos，其他使用Location.getTime()
	 * @param loc
	 * @return
	 */
	@SuppressLint("NewApi")
	public static long getLocationElapsed(Location loc){
		long elapse = 0;
		// From API 17, the fix age is measured on the boot-relative clock, which wall-clock
		// changes do not move; below that, the fix's time is compared with
		// System.currentTimeMillis. If the newer path throws, 0 is returned, which callers treat
		// as a fresh fix.
		if(Build.VERSION.SDK_INT>=17){
			try{
				long fixRealTime = loc.getElapsedRealtimeNanos()/Util.MILLI_TO_NANO;
				long now = SystemClock.elapsedRealtime();
				elapse = now - fixRealTime;
			}catch(Throwable e){
				e.printStackTrace();
			}
		}else{
			long fixTime = loc.getTime();
			long now = System.currentTimeMillis();
			elapse = now - fixTime;
		}
		return elapse;
	}
	
	public Location getRecentGpsLocation(long duration) {
		try {
			Location lastLoc = locationManager.getLastKnownLocation("gps");
			if (lastLoc != null) {
				// Fixes that report an accuracy over 10000 metres are dropped, while a fix without
				// accuracy skips this check. Otherwise a fix aged 4000 is returned for a duration
				// of 10000.
				if(lastLoc.hasAccuracy()&&lastLoc.getAccuracy()>10000){
					if(Util.isDebug()){
						Util.d("discard gps result:"+lastLoc+",Accuracy="+lastLoc.getAccuracy());
					}
				}else if(getLocationElapsed(lastLoc) < duration){
					return lastLoc;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;		
	}
	
	/**
	 * Boolean twin of the method above: an int argument selects this overload, and a long such as
	 * 10000L selects the one returning a Location.
	 */
	public boolean getRecentGpsLocation(int durationMillis) {
		try {
			Location lastLoc = locationManager.getLastKnownLocation("gps");
			if (lastLoc != null) {
				if(lastLoc.hasAccuracy()&&lastLoc.getAccuracy()>10000){
					if(Util.isDebug()){
						Util.d("discard gps result:"+lastLoc+",Accuracy="+lastLoc.getAccuracy());
					}
				}else if(getLocationElapsed(lastLoc) < durationMillis){
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean getMoreLocationParam(LocationParam out, boolean getGps) {
		try {
			// Requires hotspots already gathered into out by getHotspots, since an invalid param
			// is rejected before any field is filled.
			if (!out.isValid()) {
				return false;
			}

			out.deviceId = getDeviceID();
			out.verifyId = verifyId;

			if (getGps) {
				out.gps = getRecentGpsLocation(10000L);
			}

			out.netType = cellManager.getNetworkType();
			out.ipAddress = getIpv4Address();

			out.packageName = packageName;

			out.userId = userId;

			// md, sm and os are static on LocationParam, so each is computed once per process and
			// reused by every later request.
			if(TextUtils.isEmpty(LocationParam.md)){
				String mdTmp = Build.MODEL;
				mdTmp = URLEncoder.encode(mdTmp,"UTF-8");
				if(!TextUtils.isEmpty(mdTmp)){
					// Encoded models longer than 16 characters are cut to 15: a 20-character value
					// keeps 15, while one of exactly 16 is kept whole.
					LocationParam.md = mdTmp.length() > 16 ? mdTmp.substring(0, 15) : mdTmp;
				}
			}
			if(TextUtils.isEmpty(LocationParam.sm)){
				WifiManager wifi_service = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifi_service.getConnectionInfo();
				String smTmp = wifiInfo.getMacAddress();
				if (!TextUtils.isEmpty(smTmp)) {
					LocationParam.sm = DeviceUtils.md5(smTmp);
				}
			}
			if(TextUtils.isEmpty(LocationParam.os)){
				LocationParam.os = URLEncoder.encode(Build.VERSION.SDK, "UTF-8");
			}
			return true;
		} catch (Exception e) {
			// Any exception returns false, but fields already written to out and to LocationParam
			// stay set.
			e.printStackTrace();
		}
		return false;
	}

	
	public String getLocationParamString() {
		return getLocationParamString(false);
	}
	
	public String getLocationParamString(boolean banAllAp) {
		LocationParam loc = new LocationParam();

		// The three stages run in order, and a failure in any of them yields "" rather than null.
		boolean valid = getHotspots(loc, true, 5000);
		if (!valid) {
			return "";
		}

		valid = getMoreLocationParam(loc, true);
		if (!valid) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		valid = loc.toRequestString(sb, banAllAp, false);
		if (!valid) {
			return "";
		}

		return sb.toString();
	}

	public boolean getHotspots(LocationParam out, boolean isFirstTime, long minTimeInterval) {
		return getHotspots(out,isFirstTime,minTimeInterval,false);
	}
	
	public boolean getHotspots(LocationParam out, boolean isFirstTime, long minTimeInterval, boolean isIndoorLoc) {
		
		if(Util.isDebug()){
			Util.d("ibeacon----------------------  getHotspots start ------------------");
		}
		
		checkStarted();

		try {
			boolean wifiDisable = wifiManager.isWifiDisabled();			
			// With minTimeInterval 5000, the cell duration is max(5000, 30000) = 30000, tripled to
			// 90000 while Wi-Fi is disabled.
			long duration = Math.max(minTimeInterval, cellScanTime);
			duration = wifiDisable ? duration * 3:duration;
			cellManager.scan(duration);			
			if(isFirstTime){
				// The Wi-Fi duration is max(5000, 5000) = 5000 on a first call and max(5000, 8000)
				// = 8000 after that, and it is also tripled when Wi-Fi is disabled.
				duration = Math.max(minTimeInterval, firstWifiScanTime);
			}else{
				duration = Math.max(minTimeInterval, wifiScanTime);
			}
			
			duration = wifiDisable ? duration * 3:duration;
			wifiManager.scan(duration);
			
			//非室内定位时不需要使用蓝牙beacon
			try {
				if (beaconManager !=null){
					// Beacons are collected only for indoor requests; otherwise their scan is
					// stopped and out.beacon is left as it was.
					if (!isIndoorLoc){
						if(Util.isDebug()){
							Util.d("ibeacon  ====   isIndoorLoc   ====  "+isIndoorLoc);
						}
						beaconManager.stopScan();
					}else{
						beaconManager.startScan();
						
						//当前beacon列表不为空时用当前beacon，否则用历史beacon
						if(!beaconManager.getCurBeacons().isEmpty() ){
							// Current beacons take priority over the latest ones; when both lists
							// are empty, out.beacon keeps its previous value.
							out.beacon = beaconManager.getBeacons(beaconManager.getCurBeacons());
							if(Util.isDebug()){
								Util.d("ibeacon  ----------   param.beacon   getCurBeacons   =====  "+out.beacon);
							}
						}else if(!beaconManager.getLatestBeacons().isEmpty()){
							out.beacon = beaconManager.getBeacons(beaconManager.getLatestBeacons());
							if(Util.isDebug()){
								Util.d("ibeacon  ----------   param.beacon   getLatestBeacons   =====  "+out.beacon);
							}
						}
					}
				}
			}catch (Throwable e) {
				// Beacon errors are contained here so that cell and Wi-Fi collection still runs.
				e.printStackTrace();
			}
			
			// The timestamp uses the boot-relative clock and is taken before the hotspot lists are
			// read.
			out.timeStamp = SystemClock.elapsedRealtime();
			out.cell = cellManager.getHotspots(cellCacheTime, cellForceRefreshTime);
			out.connectedCell = cellManager.getConnectedHotspot();
			
			out.wifi = wifiManager.getHotspots(wifiCacheTime, wifiForceRefreshTime);
			out.connectedWifi = wifiManager.getConnectedHotspot();
			
			boolean valid = out.isValid();
			
			return valid;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private String getIpv4Address() {
		try {
			long now = SystemClock.elapsedRealtime();

			// The address is cached for 30 seconds of elapsedRealtime. A SocketException clears it
			// without updating lastIpTime, so the next call tries again.
			if (now - lastIpTime > 30000) {
				try {
					localIpAddress = getLocalIpv4Address();
					lastIpTime = now;
				} catch (SocketException e) {
					e.printStackTrace();
					localIpAddress = null;
				}
				if (Util.isDebug()) {
					Util.d("local server ip:" + localIpAddress);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return localIpAddress;
	}
	
	private String getLocalIpv4Address() throws SocketException {
		String ip = null;

		for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
			NetworkInterface intf = en.nextElement();
			for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
				InetAddress inetAddress = enumIpAddr.nextElement();
				// Returns the first non-loopback IPv4 address in interface enumeration order, or
				// null when there is none.
				if (!inetAddress.isLoopbackAddress()) {
					if (inetAddress instanceof Inet4Address) {
						ip = inetAddress.getHostAddress().toString();
						return ip;
					}
				}
			}
		}

		return ip;
	}

}
