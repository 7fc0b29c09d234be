// Stand-in for the AMap map SDK (a map renderer that can't be had here): a linear lat/lng <-> screen mapping
// around the camera target, 256 * 2^zoom pixels for 360 degrees.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class Projection {

	private final AMap map;

	Projection(AMap map) {
		this.map = map;
	}

	public Point toScreenLocation(LatLng latLng) {
		CameraPosition camera = map.getCameraPosition();
		double scale = AMap.pixelsPerDegree(camera.zoom);
		int x = (int) Math.round(map.getWidth() / 2.0 + (latLng.longitude - camera.target.longitude) * scale);
		int y = (int) Math.round(map.getHeight() / 2.0 - (latLng.latitude - camera.target.latitude) * scale);
		return new Point(x, y);
	}

	public LatLng fromScreenLocation(Point point) {
		CameraPosition camera = map.getCameraPosition();
		double scale = AMap.pixelsPerDegree(camera.zoom);
		double lng = camera.target.longitude + (point.x - map.getWidth() / 2.0) / scale;
		double lat = camera.target.latitude - (point.y - map.getHeight() / 2.0) / scale;
		return new LatLng(lat, lng);
	}
}
