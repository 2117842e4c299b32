// Stand-in for the AMap search SDK (not available here): a drive route, here from start to target.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

public class DriveRouteResult {
	final LatLonPoint startPos;
	final LatLonPoint targetPos;

	DriveRouteResult(LatLonPoint startPos, LatLonPoint targetPos) {
		this.startPos = startPos;
		this.targetPos = targetPos;
	}
}
