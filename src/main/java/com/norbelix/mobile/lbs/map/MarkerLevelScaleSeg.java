/*
 * Public fields, both zero until assigned by the caller.
 */
package com.norbelix.mobile.lbs.map;

/**
 * 一个缩放级别上 Marker 的缩放比例。
 */
public class MarkerLevelScaleSeg {
	public int level;
	public float scale;
}
