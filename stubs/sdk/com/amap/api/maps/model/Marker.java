// Stand-in for the AMap map SDK (a map renderer that can't be had here): a marker the map keeps.
package com.amap.api.maps.model;

public final class Marker {

	private final MarkerOptions options;
	private LatLng position;

	public Marker(MarkerOptions options) {
		this.options = options;
		this.position = options.getPosition();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	public BitmapDescriptor getIcon() {
		return options.getIcon();
	}
}
