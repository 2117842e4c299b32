// Stand-in for the AMap search SDK (not available here): route planning. There is no road data
// here, so a drive route is the straight line from start to target.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class RouteSearch {
	public static final int DrivingDefault = 0;
	private final Handler handler;
	OnRouteSearchListener listener;

	public RouteSearch(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	public void setRouteSearchListener(OnRouteSearchListener listener) {
		this.listener = listener;
	}

	/** Answers on the main thread with result code 0 (success). */
	public void calculateDriveRouteAsyn(final DriveRouteQuery query) {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onDriveRouteSearched(new DriveRouteResult(query.fromAndTo.from,
							query.fromAndTo.to), 0);
				}
			}
		});
	}

	public static class FromAndTo {
		final LatLonPoint from;
		final LatLonPoint to;

		public FromAndTo(LatLonPoint from, LatLonPoint to) {
			this.from = from;
			this.to = to;
		}
	}

	/** Only the start and target are used. */
	public static class DriveRouteQuery {
		final FromAndTo fromAndTo;

		public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
				List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
			this.fromAndTo = fromAndTo;
		}
	}

	public interface OnRouteSearchListener {
		void onBusRouteSearched(BusRouteResult result, int resultCode);

		void onDriveRouteSearched(DriveRouteResult result, int resultCode);

		void onWalkRouteSearched(WalkRouteResult result, int resultCode);
	}
}
