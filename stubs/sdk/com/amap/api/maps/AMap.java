// Stand-in for the AMap map SDK (a map renderer that can't be had here): keeps what the app adds,
// answers camera and projection calls and calls the app's listeners.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class AMap {

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	static final float MIN_ZOOM = 3;
	static final float MAX_ZOOM = 20;

	private final MapView mapView;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
	private OnMapLoadedListener mapLoadedListener;
	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;

	AMap(MapView mapView) {
		this.mapView = mapView;
	}

	static double pixelsPerDegree(float zoom) {
		// A flat scale of 256 * 2^zoom pixels per 360 degrees on both axes, unlike the AMap SDK's
		// Mercator projection, where a degree of latitude takes more pixels away from the equator.
		return 256 * Math.pow(2, zoom) / 360;
	}

	int getWidth() {
		return mapView.getWidth();
	}

	int getHeight() {
		return mapView.getHeight();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.bounds == null) {
			camera = new CameraPosition(update.target, camera.zoom, 0, 0);
		} else {
			LatLngBounds b = update.bounds;
			LatLng center = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
					(b.southwest.longitude + b.northeast.longitude) / 2);
			// The largest zoom at which the box fits inside the view less the padding.
			double fit = Math.min((getWidth() - 2 * update.padding) / (b.northeast.longitude - b.southwest.longitude),
					(getHeight() - 2 * update.padding) / (b.northeast.latitude - b.southwest.latitude));
			float zoom = (float) (Math.log(fit * 360 / 256) / Math.log(2));
			if (Float.isNaN(zoom) || zoom > MAX_ZOOM) {
				zoom = MAX_ZOOM;
			}
			camera = new CameraPosition(center, Math.max(MIN_ZOOM, zoom), 0, 0);
		}
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
			cameraChangeListener.onCameraChangeFinish(camera);
		}
	}

	public void animateCamera(CameraUpdate update) {
		// Moves at once and calls both camera listener methods before returning, unlike the AMap
		// SDK, which animates the move over time and reports it later.
		moveCamera(update);
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** What a tap on the marker would do: calls the marker click listener. */
	public boolean performMarkerClick(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	/** Calls back once the map view has been laid out, posted if it already is. */
	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mapLoadedListener = listener;
		if (mapView.isLaidOut()) {
			mapView.post(new Runnable() {
				@Override
				public void run() {
					notifyLoaded();
				}
			});
		}
	}

	void notifyLoaded() {
		OnMapLoadedListener listener = mapLoadedListener;
		mapLoadedListener = null;
		if (listener != null) {
			listener.onMapLoaded();
		}
	}
}
