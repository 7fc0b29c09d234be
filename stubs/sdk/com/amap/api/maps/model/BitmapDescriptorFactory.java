// Stand-in for the AMap map SDK (a map renderer that can't be had here): makes marker icons.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	public static BitmapDescriptor defaultMarker(float hue) {
		BitmapDescriptor d = new BitmapDescriptor();
		d.hue = hue;
		return d;
	}

	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		BitmapDescriptor d = new BitmapDescriptor();
		d.bitmap = bitmap;
		return d;
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		BitmapDescriptor d = new BitmapDescriptor();
		d.resourceId = resourceId;
		return d;
	}
}
