/*
 * Keeps level-to-scale segments in insertion order; getKey and getValue read the level and scale
 * of the segment at index, which must be below getSize.
 */
package com.norbelix.mobile.lbs.map;

import java.util.ArrayList;

/**
 * 设置Marker按缩放大小规则
 * 
 * 
 */
public class MarkerLevelScale {

	private ArrayList<MarkerLevelScaleSeg> segments = new ArrayList<MarkerLevelScaleSeg>();

	public void clear() {
		segments.clear();
	}

	public void addLevelScaleSeg(MarkerLevelScaleSeg seg) {
		segments.add(seg);
	}

	public int getSize() {
		return segments.size();
	}

	public int getKey(int index) {
		return segments.get(index).level;
	}

	public float getValue(int index) {
		return segments.get(index).scale;
	}
	
}
