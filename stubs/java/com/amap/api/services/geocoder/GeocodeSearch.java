// Stand-in for the AMap search SDK (not available here): reverse geocoding handed on to
// Android's Geocoder.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.amap.api.services.core.AMapException;

import java.util.List;

public class GeocodeSearch {
	/** Query coordinates are AMap (GCJ-02) coordinates. */
	public static final String AMAP = "autonavi";
	final Geocoder geocoder;

	public GeocodeSearch(Context context) {
		geocoder = new Geocoder(context);
	}

	/** Blocks; null when no address is known for the point. */
	@SuppressWarnings("deprecation")
	public RegeocodeAddress getFromLocation(RegeocodeQuery query) throws AMapException {
		try {
			List<Address> list = geocoder.getFromLocation(query.point.getLatitude(),
					query.point.getLongitude(), 1);
			return list == null || list.isEmpty() ? null : new RegeocodeAddress(list.get(0));
		} catch (Exception e) {
			throw new AMapException(String.valueOf(e.getMessage()));
		}
	}

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int resultCode);

		void onGeocodeSearched(GeocodeResult result, int resultCode);
	}
}
