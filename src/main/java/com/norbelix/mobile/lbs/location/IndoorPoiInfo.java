/*
 * Serializable holder for one indoor point of interest's id, name and floor, filled by parseJosn.
 * The object must be non-null, and a missing key leaves its field null.
 */
package com.norbelix.mobile.lbs.location;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * 室内兴趣点（定位结果的indoor_poi中的一项）。
 */
public final class IndoorPoiInfo implements Serializable {

	private static final long serialVersionUID = 5027736402263418791L;

	private String id;
	private String name;
	private String floor;

	static IndoorPoiInfo parseJosn(JSONObject json) {
		IndoorPoiInfo info = new IndoorPoiInfo();
		info.id = json.optString("id", null);
		info.name = json.optString("name", null);
		info.floor = json.optString("floor", null);
		return info;
	}
}
