/*
 * Builds a network location request from a LocationParam plus at most one queued often-used place,
 * posts it to the server and turns the JSON reply into a QHLocation. addOftenLoc queues places in
 * a static map keyed by category. requestLocation appends the first queued place and removes it
 * only after a reply parses with status 0, so a place is resent on every call until one succeeds.
 * doLocateByServer posts the body with one retry. parseJsonLocation fills the result and returns a
 * status code, which requestLocation stores in errorCode and uses to decide between returning the
 * location and returning null.
 */
package com.norbelix.mobile.lbs.location;

import com.norbelix.mobile.lbs.location.ap.LocationParam;
import com.norbelix.mobile.lbs.location.ap.Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LocationRequest {
	/**
	 * Default endpoint shared by every instance; QHLocationManager.setHostUrl replaces it
	 * process-wide, and doLocateByServer signs whatever value is current on each request.
	 */
	static String hostUrl = "http://api.map.example/local";
	/**
	 * Queued query fragments keyed by category, created on the first addOftenLoc; a second place
	 * with the same category replaces the first.
	 */
	private static Map<String, String> oftenLocations = null;
	/**
	 * Status of this instance's last request: 40000 when the param cannot build a request, 20000
	 * when no reply arrives, otherwise 0 or the code returned by parseJsonLocation.
	 */
	int errorCode=20000;

	/**
	 * isHome true queues the place under "home" and false under "company", so each category holds
	 * at most one place at a time.
	 */
	public static void addOftenLoc(double lat, double lon, String addr, boolean isHome) {
		addOftenLoc(lat, lon, addr, isHome ? "home" : "company");
	}

	public static void addOftenLoc(double lat, double lon, String addr, String cate) {
		if (oftenLocations == null) {
			oftenLocations = new ConcurrentHashMap<String, String>();
		}
		try{
			StringBuilder sb = new StringBuilder();
			// Produces a fragment such as "ploc=39.9,116.4&loc_addr=<encoded>&loc_cate=home"; only
			// the address is URL-encoded, and cate is appended as given.
			sb.append("ploc=").append(lat).append(",").append(lon);
			sb.append("&loc_addr=").append(URLEncoder.encode(addr));
			sb.append("&loc_cate=").append(cate);
			oftenLocations.put(cate, sb.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public QHLocation requestLocation(LocationParam param, boolean needAddress, boolean indoorLocation) {
		StringBuilder sb = new StringBuilder();
		String cate = null;
		QHLocation result = null;
		// When the param fails to build, no server call is made and null is returned.
		if (!param.toRequestString(sb, needAddress, indoorLocation, "%2b")) {
			errorCode=40000;
		} else{
			// only the first pending often-used location is sent with a request
			if (oftenLocations != null) {
				Iterator<Map.Entry<String, String>> it = oftenLocations.entrySet().iterator();
				if (it.hasNext()) {
					Map.Entry<String, String> e = it.next();
					sb.append("&").append(e.getValue());
					cate = e.getKey();
				}
			}
			String requestParam = sb.toString();
			String result1 = doLocateByServer(requestParam);
			if (Util.isDebug())
				Util.d("location result = " + result1);
			// A missing or empty reply returns null and leaves errorCode as doLocateByServer set
			// it.
			if (result1 != null && result1.length() != 0) {
				result = new QHLocation("network");
				errorCode = parseJsonLocation(result1, result);
				if (Util.isDebug()) {
					Util.d("location errorCode = " + errorCode);
				}
				if (errorCode == 0) {
					// Stamps the result with the time the reply was parsed.
					result.resetTime();
					// The queued place is dropped only after a successful parse; on any failure it
					// stays queued and rides along with the next request.
					if (cate != null && oftenLocations != null) {
						oftenLocations.remove(cate);
					}
				} else {
					// 返回错误码
					result = null;
				}
			}
		}
		return result;
	}

	private String doLocateByServer(String param) {
		if (Util.isDebug()) {
			Util.d("ibeacon---------------------- doLocateByServer  param ====== " + param);
		}
		errorCode = 20000;
		String requestUrl = hostUrl;
		// The body is encoded once with the platform default charset and reused for the retry.
		byte[] paramBytes = param.getBytes();
		requestUrl = SignatureUtil.instance.signature(requestUrl);
		if (Util.isDebug())
			Util.d("'" + param + "' '" + requestUrl + "'");
		String result = HttpRequest2.post(requestUrl, paramBytes, null);

		// Exactly one retry: if both posts return null, the method returns null with errorCode
		// 20000.
		if (result == null) {
			result = HttpRequest2.post(requestUrl, paramBytes, null);
			if (result == null) {
				errorCode = 20000;
				return null;
			}
		}
		if (Util.isDebug()) {
			Util.d("ibeacon----------------------  doLocateByServer  result ======  " + result);
		}
		errorCode = 0;
		return result;
	}

	/**
	 * The local errorCode shadows the field; the field changes only through the caller's
	 * assignment of this method's return value.
	 */
	private int parseJsonLocation(String json_res, QHLocation result) {
		int errorCode;
		try {
			JSONTokener jt = new JSONTokener(json_res);
			JSONObject jo = (JSONObject) jt.nextValue();
			if (jo.has("code")) {
				errorCode = jo.optInt("code");
				if (10000 != errorCode) {
					// Returns the server code unchanged, e.g. code 10003 gives 10003; only 10000
					// lets parsing continue.
					return errorCode - 10000 + 10000;
				}
			}
			if (jo.has("status")) {
				errorCode = jo.optInt("status");
				if (1 != errorCode) {
					// Any status other than 1 is shifted by 30001, e.g. status 0 gives 30001 and
					// status 2 gives 30003.
					return errorCode + 30001;
				}
			}

			JSONObject joResult = jo.optJSONObject("result");
			// 30000 is also the code for any parse exception caught below.
			if (joResult == null) {
				return 30000;
			}

			int type;
			// Server type 0 maps to Hybrid (3), 1 to Cell (4), 2 to Wifi (2) and anything else to
			// Other (5); a missing "type" reads as 0 and so becomes Hybrid.
			switch (joResult.optInt("type")) {
			default:
				type = QHLocation.eLocation_Type_Other;
				break;
			case 2:
				type = QHLocation.eLocation_Type_Wifi;
				break;
			case 1:
				type = QHLocation.eLocation_Type_Cell;
				break;
			case 0:
				type = QHLocation.eLocation_Type_Hybrid;
				break;
			}

			result.setType(type);

			if (joResult.has("location")) {
				// The array is ordered [latitude, longitude]; an array shorter than two throws,
				// and the outer catch turns that into 30000.
				JSONArray location = joResult.getJSONArray("location");
				result.setLongitude(location.getDouble(1));
				result.setLatitude(location.getDouble(0));
			}

			if (joResult.has("radius")) {
				result.setAccuracy((float) joResult.getDouble("radius"));
			}

			if (joResult.has("country") || joResult.has("city")) {
				result.setAddress(LocAddress.parseJosn(joResult));
			}

			// A reply without coor_type is labelled GCJ02.
			result.setCoorType(joResult.optString("coor_type", "GCJ02"));
			// Indoor parsing errors are caught here, so a reply with a good location still returns
			// 0 without the indoor data.
			try {
				// 用于解析室内定位数据indoor_loc信息
				if (jo.has("indoor_loc")) {
					IndoorLocInfo indoorLocInfo = null;
					JSONObject indoorInfo = jo.optJSONObject("indoor_loc");
					if (Util.isDebug()) {
						Util.d("ibeacon ----------  indoorLocInfo ====== " + indoorInfo.toString()); 
					}
					if (null != indoorInfo) {
						indoorLocInfo = IndoorLocInfo.parseJosn(indoorInfo);
						result.setIndoorLocInfo(indoorLocInfo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// 用于解析indoor_poi中点数据
				if (jo.has("indoor_poi")) {
					List<IndoorPoiInfo> indoorPoiList = new ArrayList<IndoorPoiInfo>();
					JSONArray indoorPoiArray = jo.getJSONArray("indoor_poi");
					if (Util.isDebug()) {
						Util.d("ibeacon indoorPoiArray ======" + indoorPoiArray.toString());
					}
					for (int i = 0; i < indoorPoiArray.length(); i++) {
						indoorPoiList.add(IndoorPoiInfo.parseJosn(indoorPoiArray
								.getJSONObject(i)));
					}
					result.setIndoorPoiInfoList(indoorPoiList);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			errorCode = 0;
		} catch (Exception e) {
			// The logged reply is cut to 100 characters; the result may already be partly filled,
			// but requestLocation discards it on any non-zero code.
			if (json_res.length() > 100) {
				json_res = json_res.substring(0, 100);
			}
			Util.e("parse error:" + json_res);
			errorCode = 30000;
		}
		return errorCode;
	}
}
