// Stand-in for the AMap search SDK (not available here): a reverse geocoding answer made from an
// Android Address.
package com.amap.api.services.geocoder;

import android.location.Address;

public class RegeocodeAddress {
	private final String formatAddress;

	RegeocodeAddress(Address address) {
		formatAddress = address.getAddressLine(0);
	}

	public String getFormatAddress() {
		return formatAddress;
	}

	/** Android's Geocoder gives no AMap city code. */
	public String getCityCode() {
		return null;
	}
}
