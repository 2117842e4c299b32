// Stand-in for the AMap 2D map SDK (not available here): a camera move made by CameraUpdateFactory.
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;

public final class CameraUpdate {
	// zoom range of the 2D map
	private static final float MIN_ZOOM = 3, MAX_ZOOM = 19;
	private final LatLng target;
	private final float zoom;
	private final boolean relative;

	CameraUpdate(LatLng target, float zoom, boolean relative) {
		this.target = target;
		this.zoom = zoom;
		this.relative = relative;
	}

	CameraPosition apply(CameraPosition current) {
		float z = relative ? current.zoom + zoom : zoom;
		return new CameraPosition(target != null ? target : current.target,
				Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z)));
	}
}
