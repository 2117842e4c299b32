// Stand-in for the AMap search SDK (not available here): the result of an asynchronous reverse
// geocoding query.
package com.amap.api.services.geocoder;

public class RegeocodeResult {
	private final RegeocodeAddress address;

	public RegeocodeResult(RegeocodeAddress address) {
		this.address = address;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return address;
	}
}
