/*
 * A read-only view common to detected activities and places, so callers handle both through one
 * type and tell them apart with getCategory.
 */
package com.qihoo.activityrecog;

import android.location.Location;

import com.norbelix.mobile.lbs.location.LocAddress;

/**
 * @brief	a recognition result: an activity (category 0, QMotionActivity) or a place (category 1,
 *			QUserPlace)
 */
public interface QDetectedResult {

	int getType();

	int getCategory();

	int getConfidence();

	int getStatus();

	long getTime();

	Location getLocation();

	LocAddress getAddress();

	String getIndoorLocation();

	String getIndoorPOI();
}
