// Stand-in for the AMap search SDK (not available here): a reverse geocoding query.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
	final LatLonPoint point;

	/** Android's Geocoder takes no radius, so radius is not used. */
	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
	}
}
