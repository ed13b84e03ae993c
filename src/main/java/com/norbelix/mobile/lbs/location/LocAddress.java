/*
 * Serializable address parsed from a location result's JSON and written back by toJson under the
 * same keys. As a result, parseJosn(toJson()) reproduces every field. OfflineLocation stores this
 * JSON text in its cached entries.
 */
package com.norbelix.mobile.lbs.location;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 位置对应的地址信息，取自定位结果中的地址字段。
 */
public final class LocAddress implements Serializable {

	private static final long serialVersionUID = 2319456817620350431L;

	private String country;
	private String province;
	private String city;
	private String district;
	private String street;
	private String streetNumber;
	private String adcode;
	private String addrDesc;

	/**
	 * 从JSON中解析地址，无地址字段的项为null。
	 */
	public static LocAddress parseJosn(JSONObject json) {
		// A null object yields a null address rather than an empty one, so callers must check the
		// result.
		if (json == null) {
			return null;
		}
		LocAddress a = new LocAddress();
		a.country = opt(json, "country");
		a.province = opt(json, "province");
		a.city = opt(json, "city");
		a.district = opt(json, "district");
		a.street = opt(json, "street");
		a.streetNumber = opt(json, "street_number");
		a.adcode = opt(json, "adcode");
		a.addrDesc = opt(json, "address");
		return a;
	}

	private static String opt(JSONObject json, String key) {
		// isNull is true both for an absent key and for a JSON null, so either case gives null
		// instead of a string.
		return json.isNull(key) ? null : json.optString(key);
	}

	/**
	 * 转为JSON，与{@link #parseJosn(JSONObject)}使用相同的字段名。
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// putOpt skips null values, so unset fields are left out of the JSON and read back as
			// null.
			json.putOpt("country", country);
			json.putOpt("province", province);
			json.putOpt("city", city);
			json.putOpt("district", district);
			json.putOpt("street", street);
			json.putOpt("street_number", streetNumber);
			json.putOpt("adcode", adcode);
			json.putOpt("address", addrDesc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	public String getAdcode() {
		return adcode;
	}

	public String getAddrDesc() {
		return addrDesc;
	}

	public void setAddrDesc(String addrDesc) {
		this.addrDesc = addrDesc;
	}
}
