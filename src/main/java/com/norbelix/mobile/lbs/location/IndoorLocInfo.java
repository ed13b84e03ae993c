/*
 * Serializable holder for the building id and floor of an indoor fix, filled by parseJosn. The
 * JSON object must be non-null, and a missing key leaves its field null.
 */
package com.norbelix.mobile.lbs.location;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * 室内定位信息（定位结果的indoor_loc）：所在建筑及楼层。
 */
public final class IndoorLocInfo implements Serializable {

	private static final long serialVersionUID = -3404262371460452712L;

	private String buildingId;
	private String floor;

	static IndoorLocInfo parseJosn(JSONObject json) {
		IndoorLocInfo info = new IndoorLocInfo();
		info.buildingId = json.optString("building_id", null);
		info.floor = json.optString("floor", null);
		return info;
	}
}
