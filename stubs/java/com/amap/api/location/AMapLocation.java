// Stand-in for the AMap location SDK (not available here): an Android fix with the address and
// error state of an AMap fix.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {
	private final AMapLocException exception = new AMapLocException(0);
	private final String address;

	public AMapLocation(Location location, String address) {
		super(location);
		this.address = address;
	}

	/** Error code 0: a valid fix. */
	public AMapLocException getAMapException() {
		return exception;
	}

	public String getAddress() {
		return address;
	}
}
