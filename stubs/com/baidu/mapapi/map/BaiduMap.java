// Stand-in for the Baidu map SDK class BaiduMap.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The map state behind a MapView: centre, zoom, type, overlays and the shown info window.
 * Overlays and the map status may be changed from any thread; the view redraws itself after.
 */
public class BaiduMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private static final float MIN_ZOOM = 3f;
	private static final float MAX_ZOOM = 21f;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	private final MapView mapView;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private LatLng center;
	private float zoom = 12f;
	private volatile int mapType = MAP_TYPE_NORMAL;
	private volatile InfoWindow infoWindow;
	private volatile OnMarkerClickListener markerClickListener;
	private volatile OnMapClickListener mapClickListener;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update == null) {
			return;
		}
		synchronized (this) {
			if (update.target != null) {
				center = update.target;
			}
			if (update.zoom != null) {
				zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
			}
		}
		mapView.redraw();
	}

	/** Places the overlay; MarkerOptions give a Marker, other options a plain Overlay. */
	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options instanceof MarkerOptions
				? new Marker(this, (MarkerOptions) options)
				: new Overlay(this, options);
		synchronized (overlays) {
			overlays.add(overlay);
		}
		mapView.redraw();
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		synchronized (overlays) {
			if (overlays.remove(overlay)) {
				overlay.map = null;
			}
		}
		mapView.redraw();
	}

	/** Removes all overlays; a shown info window stays until hideInfoWindow. */
	public void clear() {
		synchronized (overlays) {
			for (Overlay overlay : overlays) {
				overlay.map = null;
			}
			overlays.clear();
		}
		mapView.redraw();
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
		mapView.redraw();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void showInfoWindow(InfoWindow infoWindow) {
		this.infoWindow = infoWindow;
		mapView.redraw();
	}

	public void hideInfoWindow() {
		infoWindow = null;
		mapView.redraw();
	}

	public synchronized Projection getProjection() {
		return new Projection(center, zoom, mapView.getWidth(), mapView.getHeight());
	}

	/** A copy of the overlays on the map, in the order they were added. */
	public List<Overlay> getOverlays() {
		synchronized (overlays) {
			return new ArrayList<Overlay>(overlays);
		}
	}

	/** The map centre, or null while no target has been set. */
	public synchronized LatLng getCenter() {
		return center;
	}

	public synchronized float getZoom() {
		return zoom;
	}

	public int getMapType() {
		return mapType;
	}

	/** The shown info window, or null. */
	public InfoWindow getInfoWindow() {
		return infoWindow;
	}

	OnMarkerClickListener getOnMarkerClickListener() {
		return markerClickListener;
	}

	OnMapClickListener getOnMapClickListener() {
		return mapClickListener;
	}
}
