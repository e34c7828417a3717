// Stand-in for the Baidu map SDK class Projection.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * Linear mapping between map positions and view pixels, fixed at the map's centre, zoom and view
 * size when it was made. One pixel is 2^(18 - zoom) metres, so each zoom level halves it.
 */
public final class Projection {

	private static final double METRES_PER_DEGREE = 111320.0;

	private final double centerLatitude;
	private final double centerLongitude;
	private final double halfWidth;
	private final double halfHeight;
	private final double pixelsPerDegreeLatitude;
	private final double pixelsPerDegreeLongitude;

	Projection(LatLng center, float zoom, int width, int height) {
		centerLatitude = center == null ? 0 : center.latitude;
		centerLongitude = center == null ? 0 : center.longitude;
		halfWidth = width / 2.0;
		halfHeight = height / 2.0;
		double metresPerPixel = Math.pow(2, 18 - zoom);
		double cos = Math.max(Math.cos(Math.toRadians(centerLatitude)), 0.01);
		pixelsPerDegreeLatitude = METRES_PER_DEGREE / metresPerPixel;
		pixelsPerDegreeLongitude = METRES_PER_DEGREE * cos / metresPerPixel;
	}

	public Point toScreenLocation(LatLng position) {
		if (position == null) {
			return null;
		}
		double x = halfWidth + (position.longitude - centerLongitude) * pixelsPerDegreeLongitude;
		double y = halfHeight - (position.latitude - centerLatitude) * pixelsPerDegreeLatitude;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		if (point == null) {
			return null;
		}
		double latitude = centerLatitude - (point.y - halfHeight) / pixelsPerDegreeLatitude;
		double longitude = centerLongitude + (point.x - halfWidth) / pixelsPerDegreeLongitude;
		return new LatLng(latitude, longitude);
	}
}
