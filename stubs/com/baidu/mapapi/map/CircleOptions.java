// Stand-in for the Baidu map SDK class CircleOptions.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class CircleOptions extends OverlayOptions {

	private int fillColor = 0xFF000000;
	private LatLng center;
	private Stroke stroke;
	private int radius;

	public CircleOptions fillColor(int fillColor) {
		this.fillColor = fillColor;
		return this;
	}

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions stroke(Stroke stroke) {
		this.stroke = stroke;
		return this;
	}

	/** Radius in metres. */
	public CircleOptions radius(int radius) {
		this.radius = radius;
		return this;
	}

	public int getFillColor() {
		return fillColor;
	}

	public LatLng getCenter() {
		return center;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public int getRadius() {
		return radius;
	}
}
