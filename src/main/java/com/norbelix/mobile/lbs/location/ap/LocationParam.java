/*
 * Collects one location snapshot: GPS fix, cell, Wi-Fi and Bluetooth hotspot lists, the connected
 * Wi-Fi and cell, and device and app identifiers and flags. The similarity methods compare two
 * snapshots by the overlap of hotspot ids or beacon keys, with like checking cells before Wi-Fi.
 * toRequestString appends the snapshot as an ampersand-separated key=value query to the caller's
 * StringBuilder. md, sm and os are static, so one assignment applies to every instance.
 */
package com.norbelix.mobile.lbs.location.ap;

import android.location.Location;
import android.text.TextUtils;

import com.norbelix.mobile.lbs.location.beacon.QBeacon;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LocationParam {
	public Location gps; // gps location info
	public List<Hotspot> cell; // cell towers info
	public List<Hotspot> wifi; // wifi ap info
	public Hotspot connectedWifi; // 已连接上的wifi
	public Hotspot connectedCell; // 已连接上的cell
	//bluethooth ap info
	public List<Hotspot> bluetooth;
	public String ipAddress;
	public String deviceId;
	public String userId;
	public String verifyId;
	public int netType;
	public String packageName;
	public long timeStamp;
	public String beacon;
	public boolean wgs84 = false;
	public static String md, sm, os;
	// language
	public String language;
	public static String getVersion(){
		return "3.0.0";	
	}
	private static boolean isEmptyList(List<?> list){
		return list == null || list.size() == 0;
	}
	//list不为空（只要有一项不为空即为true） or 连接上的wifi不为空, 返回true
	public boolean isValid(){
		// Only wifi, cell and connectedWifi count; a snapshot holding just GPS, Bluetooth or
		// connectedCell is not valid.
		boolean val = false;
		if(!isEmptyList(wifi) || !isEmptyList(cell)
				|| (connectedWifi != null)){
			val = true;
		}
		return val;
	}

	public boolean isCellOnly(){
		boolean cellOnly = false;
		// True when Wi-Fi is null or empty but at least one cell is present.
		if(isEmptyList(wifi) && !isEmptyList(cell)){
			cellOnly = true;
		}
		return cellOnly;
	}
	
	public boolean isBeaconNotEmpty(ConcurrentHashMap<String, Map<Long, QBeacon>> map, ConcurrentHashMap<String, Map<Long, QBeacon>> compareMap) {
		// True if either map has entries; it reads nothing from this instance.
		return !(map.isEmpty() && compareMap.isEmpty());
	}
	
	public boolean beaconsLike(ConcurrentHashMap<String, Map<Long, QBeacon>> map, ConcurrentHashMap<String, Map<Long, QBeacon>> compareMap, float beaconThreshold) {
		
		boolean res = false;
		if (map.isEmpty() && compareMap.isEmpty()) {
			res = true;
			if (Util.isDebug()) Util.d("ibeacon -----------  beaconsLike  all beacons empty ----------- ");
		} else if (!map.isEmpty() && !compareMap.isEmpty()) {
			
			Set<String> set = new HashSet<String>();
			for (Map.Entry<String, Map<Long, QBeacon>> e : map.entrySet()) {
				set.add(e.getKey());
			}
			for (Map.Entry<String, Map<Long, QBeacon>> e : compareMap.entrySet()) {
				set.add(e.getKey());
			}
			// Shared keys are the total key count minus the union size, and the score is
			// shared/union. Maps with keys {a,b} and {b,c} score 1/3, so a threshold of 0.5 fails.
			// Two empty maps count as alike; exactly one empty map never does.
			float size = map.size() + compareMap.size();
			
			float inte = size - set.size();
			float temp = inte/(float)set.size();

			if (Util.isDebug()) Util.d("ibeacon -----------  beaconsLike  inte ====== " + inte + " -----------  set size ====== "
					+ set.size() + " -----------  res ====== " + temp);
			
			// A score equal to the threshold passes.
			res = !(temp < beaconThreshold);
		} else {
			if (Util.isDebug()) Util.d("ibeacon -----------  beaconsLike  one beacons empty ----------- ");
		}
		return res;
	}
	public static float apLike(List<Hotspot> list1, List<Hotspot> list2){
		float val = 0;
		// The same reference, including two nulls, scores 1, as do two empty or null lists;
		// exactly one empty list scores 0.
		if(list1 == list2){
			val = 1;
		}else if(isEmptyList(list1) && isEmptyList(list2)){
			val = 1;
		}else if(isEmptyList(list1) || isEmptyList(list2)){
			val = 0;
		}else{
			//计算相似度
			Set<String> set = new HashSet<String>();
			for(Hotspot h: list1){
				set.add(h.getId());
			}
			for(Hotspot h: list2){
				set.add(h.getId());
			}
			int size = list1.size() + list2.size();
			int inte = size - set.size();
			// Overlap is (sum of sizes − union size) / union size: ids {A,B,C} and {B,C,D} give
			// (6−4)/4 = 0.5, and identical lists give 1. An id repeated within one list also
			// counts as shared.
			val = (inte + 0.0f) / set.size();
		}
		return val;
	}
	/*
	 * 先比较cell列表，再比较wifi列表
	 * @parm LocationParam param
	 * @return boolean
	 */
	public boolean like(LocationParam param, float cellthreshold, float wifithreshold){
		boolean val = false; //默认不相似（不匹配）
		float cellval = apLike(cell, param.cell);
		if(Util.isDebug()){
			Util.d("cell like:" + cellval);
		}
		// Wi-Fi is compared only after the cell score reaches cellthreshold; both scores must be
		// at least their thresholds.
		if(cellval < cellthreshold){
			val = false;
		}else{
			// cell比较 通过
			float wifival = apLike(wifi, param.wifi);
			if(Util.isDebug()){
				Util.d("wifi like:" + wifival);
			}
			if(wifival < wifithreshold){
				val = false;
			}else{
				val = true;
			}
		}
		return val;
	}
	public boolean toRequestString(StringBuilder sb, boolean getAdcode, boolean getIpAddrMethod){
		// Cell and Wi-Fi entries are joined with "+" by default.
		return toRequestString(sb, getAdcode, getIpAddrMethod, "+");
	}
	public boolean toRequestString(StringBuilder sb, boolean getAdcode, boolean getIpAddrMethod, String splitCell){
		// Becomes true only when cells, a valid connected Wi-Fi or Wi-Fi entries were written; GPS
		// and the other fields alone leave it false.
		boolean val = false;
		
		if (Util.isDebug()) Util.d("ibeacon---------------------- toRequestString  ======  "+beacon);
		
		sb.append("v=").append(getVersion());
		// t is the current wall-clock time in milliseconds.
		sb.append("&t=").append(System.currentTimeMillis());
		if(ipAddress != null){
			sb.append("&ip=").append(ipAddress);
		}
		if(deviceId != null){
			// The device id is sent only as its DeviceUtils.md5 digest.
			sb.append("&md5_ie=").append(DeviceUtils.md5(deviceId));
		}
		if(verifyId != null){
			sb.append("&vid=").append(verifyId);
		}
		if(userId != null){
			sb.append("&uid=").append(userId);
		}
		if(packageName != null){
			sb.append("&pkg=").append(packageName);
		}
		sb.append("&net=").append(netType);

		if(cell != null && cell.size() > 0){
			val = true;
			int i = 0;
			long max = 0;
			for(Hotspot h : cell){
				if(i == 0){
					// The first cell opens &bt= and later ones follow splitCell, giving
					// "&bt=c1+c2" with the default separator.
					sb.append("&bt=").append(h.getLocationInfo());
				}else{
					sb.append(splitCell).append(h.getLocationInfo());
				}
				i++;
				// bt_t carries the newest getLatestScanTime among the cells and is left out when
				// every one is 0.
				max = max < h.getLatestScanTime() ? h.getLatestScanTime(): max;
			}
			if(max != 0){
				sb.append("&bt_t=").append(max);
			}
		}
		
		//wifi:m  连接上的wifi ap
		if(connectedWifi != null && connectedWifi.isValidHotspot()){
			// The connected Wi-Fi goes under its own wm key only if it is a valid hotspot.
			val = true;
			sb.append("&wm=").append(connectedWifi.getLocationInfo());
		}
		
		if(wifi != null && wifi.size() > 0){
			val = true;
			long max = 0;
			int i = 0;
			for(Hotspot h : wifi){
				if(i == 0){
					sb.append("&wf=").append(h.getLocationInfo());
				}else{
					sb.append(splitCell).append(h.getLocationInfo());
				}
				i++;
				max = max < h.getLatestScanTime() ? h.getLatestScanTime(): max;
			}
			if(max != 0){
				sb.append("&wf_t=").append(max);
			}
		}
		//wifi:ap  end

		
		if(gps != null){
			sb.append("&gps=").append(gps.getLatitude()).append(",").append(gps.getLongitude());
			sb.append("&gps_t=").append(gps.getTime());
			if(gps.hasSpeed()){
				sb.append("&gps_s=").append(gps.getSpeed());
			}
			if(gps.hasAccuracy()){
				sb.append("&gps_r=").append(gps.getAccuracy());
			}
		}
		if (!TextUtils.isEmpty(md)) {
			sb.append("&md=").append(md);
		}
		if (!TextUtils.isEmpty(sm)) {
			sb.append("&sm=").append(sm);
		}
		if (!TextUtils.isEmpty(os)) {
			sb.append("&os=").append(os);
		}
		
		if(!TextUtils.isEmpty(beacon)) {
			
			if (Util.isDebug()) Util.d("ibeacon---------------------- &beacon=   =======   "+beacon);
			
			sb.append("&beacon=").append(beacon);
		}
		
		if (!TextUtils.isEmpty(language)) {
			sb.append("&language=").append(language);
		}
		
		// These three flags are always written last, as 1 or 0.
		sb.append("&ad=").append(getAdcode ? 1: 0);
		sb.append("&ct=").append(wgs84 ? 1: 0);
		sb.append("&ip_mtd=").append(getIpAddrMethod ? 1: 0);
		return val;
	}
}
