// Stand-in for the AMap 2D map SDK (not available here): keeps the markers, the camera and the
// listeners set on it, and tells the camera listener of every camera move.
package com.amap.api.maps2d;

import android.view.View;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	final UiSettings uiSettings = new UiSettings();
	final List<Marker> markers = new ArrayList<Marker>();
	// AMap's default camera: Beijing at zoom 10
	CameraPosition cameraPosition = new CameraPosition(new LatLng(39.90923, 116.397428), 10);
	OnMapLoadedListener mapLoadedListener;
	OnCameraChangeListener cameraChangeListener;
	InfoWindowAdapter infoWindowAdapter;
	OnInfoWindowClickListener infoWindowClickListener;

	AMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mapLoadedListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.apply(cameraPosition);
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(cameraPosition);
			cameraChangeListener.onCameraChangeFinish(cameraPosition);
		}
	}

	/** Moves at once: there is no animation here. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/** Removes every marker. */
	public void clear() {
		markers.clear();
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}
}
