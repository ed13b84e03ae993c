/*
 * Static, non-instantiable helper that shifts a WGS84 position on a QHLocation into GCJ02 in
 * place. The offsets come from two polynomial-plus-sine series in longitude and latitude measured
 * from the fixed origin 105, 35. They are then scaled into degrees using the ellipsoid's radii of
 * curvature at the input latitude.
 */
package com.norbelix.mobile.lbs.location;

/**
 * 坐标转换：GPS的WGS84坐标转为国内地图使用的GCJ02坐标。
 */
final class InnLooperThread {

	// Krasovsky 1940 椭球
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	private InnLooperThread() {
	}

	/**
	 * 将WGS84坐标的位置就地转为GCJ02，并标记坐标类型。
	 * @return 转换成功返回true；坐标无效时返回false，位置不变
	 */
	static boolean convertToGcj02(QHLocation location) {
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		// NaN and out-of-range values are rejected before any arithmetic. For example, latitude 91
		// returns false and leaves the location, including its coordinate type, untouched.
		if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
			return false;
		}
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// The latitude shift is divided by the meridian radius A(1-EE)/(1-EE·sin²φ)^1.5 and the
		// longitude shift by the parallel radius A·cosφ/(1-EE·sin²φ)^0.5. Multiplying by 180/π
		// then turns each series value into degrees.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		location.setLatitude(lat + dLat);
		location.setLongitude(lon + dLon);
		location.setCoorType("GCJ02");
		return true;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
