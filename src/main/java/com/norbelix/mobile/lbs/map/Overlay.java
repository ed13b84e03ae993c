/*
 * Base for map overlays: holds display settings such as the level range, z-order, visibility,
 * collision and attached data, plus the owning controller and a native overlay id. Once mapCtrl is
 * set, getBound, remove and update go to MapJNI or to the controller with this overlay; while it
 * is null, remove and update do nothing and getBound returns null. setzIndex also raises
 * zIndexChanged.
 */
package com.norbelix.mobile.lbs.map;

import android.os.Bundle;

import com.norbelix.mobile.lbs.model.LatLngBounds;

/**
 * 地图的覆盖物
 *
 */
public abstract class Overlay {

	/**
	 * Preset z values in rising order, so by default points draw over lines and lines draw over
	 * areas.
	 */
	public static final int MaxZIndex = 255;
	public static final int AreaZIndex = 0;
	public static final int LineZIndex = 32;
	public static final int PointZIndex = 64;
	public static final int WidgetZIndex = 250;

	MapCtrl mapCtrl;

	protected int minShowLevel = 0;
	/**
	 * By default the overlay shows at every level from 0 up to Integer.MAX_VALUE.
	 */
	protected int maxShowLevel = Integer.MAX_VALUE;
	protected int zIndex = 0;
	protected boolean visible = true;
	protected boolean collisionEnable = false;
	protected Object attachObj;
	protected Bundle extraInfo;

	/**
	 * Raised by setzIndex; nothing in this class clears it.
	 */
	boolean zIndexChanged = false;
	/**
	 * Starts at 0; native calls pass it together with mapCtrl.nativeHandle to name this overlay.
	 */
	int overlayID = 0; //图元id
	
	public int getOverlayID(){
		return overlayID;
	}
	
	// 获取overlay的包围盒
	public LatLngBounds getBound() {
		return mapCtrl != null ? MapJNI.getOverlayBound(mapCtrl.nativeHandle,overlayID) : null;
	}

	public void onClick() {
	}

	// 移除地图上的这个元素
	public void remove() {
		if (mapCtrl != null)
			mapCtrl.removeOverlay(this);
	}

	public void update() {
		if (mapCtrl != null) {
			mapCtrl.updateOverlay(this);
		}
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
	}

	// 该覆盖物所绑定的信息对象
	public void setObject(Object object) {
		this.attachObj = object;
	}

	// 获取覆盖物展示的最小等级
	public int getMinShowlevel() {
		return minShowLevel;
	}

	// 获取覆盖物展示的最大等级
	public int getMaxShowlevel() {
		return maxShowLevel;
	}

	// 设置覆盖物展示的最小等级
	public void setMinShowlevel(int lvl) {
		minShowLevel = lvl;
	}

	// 设置覆盖物展示的最大等级
	public void setMaxShowlevel(int lvl) {
		maxShowLevel = lvl;
	}

	// 设置覆盖物展示的最小\最大等级
	public void setShowlevel(int min, int max) {
		// Both values are stored as given; min is not checked against max.
		minShowLevel = min;
		maxShowLevel = max;
	}

	// 获得该覆盖物所绑定的信息对象
	public Object getObject() {
		return this.attachObj;
	}

	// 获取绘制索引值，数值小的被覆盖
	public int getzIndex() {
		return zIndex;
	}

	// 设置绘制索引值，数值小的被覆盖
	public void setzIndex(int z) {
		zIndex = z;
		zIndexChanged = true;
	}

	// 获取该覆盖物是否可见
	public boolean isVisible() {
		return visible;
	}

	// 设置是否该覆盖物是否可见
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	// 碰撞
	public boolean isCollisionEnable() {
		return collisionEnable;
	}

	public void setCollisionEnable(boolean enable) {
		this.collisionEnable = enable;
	}

	/*
	 * 定制样式
	 */
	public static abstract class OverlayStyle {
	}

}
