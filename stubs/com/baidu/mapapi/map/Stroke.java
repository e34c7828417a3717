// Stand-in for the Baidu map SDK class Stroke.
package com.baidu.mapapi.map;

/** Outline of a shape: width in pixels and ARGB colour. */
public class Stroke {

	private final int width;
	private final int color;

	public Stroke(int width, int color) {
		this.width = width;
		this.color = color;
	}

	public int getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}
}
