// Stand-in for the AMap 2D map SDK (not available here): the map's UI switches.
package com.amap.api.maps2d;

public class UiSettings {
	boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
