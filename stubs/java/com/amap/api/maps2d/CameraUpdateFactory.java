// Stand-in for the AMap 2D map SDK (not available here): makes camera moves.
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

public class CameraUpdateFactory {
	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom, false);
	}

	public static CameraUpdate zoomBy(float amount) {
		return new CameraUpdate(null, amount, true);
	}

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		return new CameraUpdate(target, zoom, false);
	}
}
