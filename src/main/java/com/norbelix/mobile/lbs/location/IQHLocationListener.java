package com.norbelix.mobile.lbs.location;

import android.os.Bundle;

/**
 * 定位监听器：定位结果、定位错误码及GPS状态变化的回调。
 */
public interface IQHLocationListener {

	/**
	 * 收到定位结果。
	 * @param location 位置信息
	 */
	void onReceiveLocation(QHLocation location);

	/**
	 * 定位失败。
	 * @param errorCode 错误码（20000 网络不可用，40000 没有可用的扫描数据，其它为服务端错误码）
	 */
	void onLocationError(int errorCode);

	/**
	 * GPS状态变化。
	 */
	void onStatusChanged(String provider, int status, Bundle extras);
}
