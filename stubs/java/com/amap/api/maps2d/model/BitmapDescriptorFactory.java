// Stand-in for the AMap 2D map SDK (not available here): makes marker icons.
package com.amap.api.maps2d.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new BitmapDescriptor(bitmap, 0);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(null, resourceId);
	}
}
