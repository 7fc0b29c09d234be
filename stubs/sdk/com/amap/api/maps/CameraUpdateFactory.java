// Stand-in for the AMap map SDK (a map renderer that can't be had here): makes camera moves.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLng(LatLng target) {
		return new CameraUpdate(target, null, 0);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, bounds, padding);
	}
}
