// Stand-in for the Baidu map SDK class PolylineOptions.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PolylineOptions extends OverlayOptions {

	private int width = 5;
	private int color = 0xFF000000;
	private List<LatLng> points = Collections.emptyList();

	public PolylineOptions width(int width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	/** Keeps a copy, so later changes to the caller's list do not move the line. */
	public PolylineOptions points(List<LatLng> points) {
		// Lists of any length are taken here, while the SDK throws on fewer than two points.
		this.points = Collections.unmodifiableList(new ArrayList<LatLng>(points));
		return this;
	}

	public int getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
