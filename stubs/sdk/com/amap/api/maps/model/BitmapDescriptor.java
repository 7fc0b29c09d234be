// Stand-in for the AMap map SDK (a map renderer that can't be had here): a marker icon, kept as given.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	Bitmap bitmap;
	int resourceId;
	float hue = -1;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getResourceId() {
		return resourceId;
	}

	public float getHue() {
		return hue;
	}
}
