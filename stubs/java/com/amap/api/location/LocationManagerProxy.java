// Stand-in for the AMap location SDK (not available here): hands requests on to Android's own
// LocationManager and fills each fix's address from Android's Geocoder.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
	private static LocationManagerProxy instance;
	private final Context context;
	private final LocationManager manager;
	final Geocoder geocoder;
	final Map<AMapLocationListener, LocationListener> requests = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		this.context = context;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(context);
	}

	/** One proxy per application. */
	public static synchronized LocationManagerProxy getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != app) {
			instance = new LocationManagerProxy(app);
		}
		return instance;
	}

	/**
	 * Fixes go to the listener on the main thread. A negative minTime asks for one fix only;
	 * AMapNetwork listens to both the network and the GPS provider.
	 */
	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		removeUpdates(listener);
		final boolean once = minTime < 0;
		LocationListener relay = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (once) {
					removeUpdates(listener);
				}
				// Android's coordinates pass through unchanged and the error code is always 0 in
				// this stub, while AMap's SDK reports fixes in GCJ-02 coordinates and sets a
				// nonzero code on a failed fix.
				listener.onLocationChanged(new AMapLocation(location, address(location)));
			}
		};
		requests.put(listener, relay);
		String[] providers = LocationProviderProxy.AMapNetwork.equals(provider)
				? new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }
				: new String[] { provider };
		for (String p : providers) {
			if (manager.getAllProviders().contains(p)) {
				manager.requestLocationUpdates(p, Math.max(minTime, 0), minDistance, relay,
						Looper.getMainLooper());
			}
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener relay = requests.remove(listener);
		if (relay != null) {
			manager.removeUpdates(relay);
		}
	}

	public void destroy() {
		for (LocationListener relay : requests.values()) {
			manager.removeUpdates(relay);
		}
		requests.clear();
		synchronized (LocationManagerProxy.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private String address(Location location) {
		try {
			List<Address> list = Geocoder.isPresent() ? geocoder.getFromLocation(
					location.getLatitude(), location.getLongitude(), 1) : null;
			return list == null || list.isEmpty() ? null : list.get(0).getAddressLine(0);
		} catch (Exception e) {
			return null;
		}
	}
}
