/*
 * Axis-aligned latitude/longitude box that orders its corners on construction. scale changes the
 * box in place, while clone and the Builder produce new boxes. Longitudes are compared
 * numerically, so a box never wraps across the ±180 meridian.
 */
package com.norbelix.mobile.lbs.model;

/**
 * 经纬度范围，由西南角和东北角表示。
 */
public class LatLngBounds implements Cloneable {
	private double southwestLat;
	private double southwestLng;
	private double northeastLat;
	private double northeastLng;

	/**
	 * Two opposite corners, latitude first, in either order: the range that holds both.
	 */
	public LatLngBounds(double lat1, double lng1, double lat2, double lng2) {
		southwestLat = Math.min(lat1, lat2);
		southwestLng = Math.min(lng1, lng2);
		northeastLat = Math.max(lat1, lat2);
		northeastLng = Math.max(lng1, lng2);
	}

	public double southwestLat() {
		return southwestLat;
	}

	public double southwestLng() {
		return southwestLng;
	}

	public double northeastLat() {
		return northeastLat;
	}

	public double northeastLng() {
		return northeastLng;
	}

	@Override
	public LatLngBounds clone() {
		return new LatLngBounds(southwestLat, southwestLng, northeastLat, northeastLng);
	}

	/**
	 * Grows or shrinks the range about its centre by the given factors.
	 */
	public LatLngBounds scale(double latScale, double lngScale) {
		// Example: latitudes 10 to 20 with latScale 2 give a half-height of 10 about centre 15, so
		// 5 to 25. A factor below 1 shrinks the box, and the same object is returned.
		double halfLat = (northeastLat - southwestLat) * latScale / 2;
		double halfLng = (northeastLng - southwestLng) * lngScale / 2;
		double centerLat = (northeastLat + southwestLat) / 2;
		double centerLng = (northeastLng + southwestLng) / 2;
		southwestLat = centerLat - halfLat;
		northeastLat = centerLat + halfLat;
		southwestLng = centerLng - halfLng;
		northeastLng = centerLng + halfLng;
		return this;
	}

	public static class Builder {
		private LatLngBounds bounds;

		/**
		 * Takes the point's values; the caller may reuse the object.
		 */
		public Builder include(LatLng point) {
			if (bounds == null) {
				bounds = new LatLngBounds(point.latitude, point.longitude, point.latitude, point.longitude);
			} else {
				// Each include builds a fresh bounds from the old corners and the point, so a
				// result already returned by build() is not changed by later includes.
				bounds = new LatLngBounds(Math.min(bounds.southwestLat, point.latitude), Math.min(bounds.southwestLng, point.longitude),
						Math.max(bounds.northeastLat, point.latitude), Math.max(bounds.northeastLng, point.longitude));
			}
			return this;
		}

		/**
		 * null when no point was included.
		 */
		public LatLngBounds build() {
			return bounds;
		}
	}
}
