// Stand-in for the AMap location SDK (not available here): the provider names LocationManagerProxy takes.
package com.amap.api.location;

public class LocationProviderProxy {
	/** AMap's network location; the stand-in listens to Android's network and GPS providers. */
	public static final String AMapNetwork = "lbs";
}
