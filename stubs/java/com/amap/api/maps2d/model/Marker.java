// Stand-in for the AMap 2D map SDK (not available here): a marker on the map, made by
// AMap.addMarker from a copy of its options.
package com.amap.api.maps2d.model;

public final class Marker {
	LatLng position;
	final String title;
	final String snippet;
	final BitmapDescriptor icon;
	boolean infoWindowShown;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** Markers are always shown here. */
	public boolean isVisible() {
		return true;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}
}
