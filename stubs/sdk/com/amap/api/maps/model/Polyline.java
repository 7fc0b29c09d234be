// Stand-in for the AMap map SDK (a map renderer that can't be had here): a line the map keeps.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<LatLng> points;
	private int color;
	private float width;

	public Polyline(PolylineOptions options) {
		points = new ArrayList<LatLng>(options.getPoints());
		color = options.getColor();
		width = options.getWidth();
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}
}
