/*
 * The offsets are boxed Integer so null can mark them unset while 0 remains a valid offset. The
 * float fields use -1 for the same purpose.
 */
package com.norbelix.mobile.lbs.map;

import com.norbelix.mobile.lbs.model.LatLng;
import com.norbelix.mobile.lbs.model.LatLngBounds;

/**
 * 地图状态的更新，MapCtrl.animateCamera 依次执行其中设置的项；-1 与 null 表示不变。
 */
public class CameraUpdate {
	public LatLng target;
	public Integer offsetX;
	public Integer offsetY;
	public float zoomDelta = -1;
	public float zoom = -1;
	public LatLngBounds bounds;
}
