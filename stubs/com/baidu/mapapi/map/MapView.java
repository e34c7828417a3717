// Stand-in for the Baidu map SDK class MapView.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

/**
 * A plain map view. Child 0 draws the map area, child 1 stands where the zoom buttons are and
 * child 2 is the scale bar. A tap goes to the shown info window, else to a marker within 30 px, else to
 * the map click listener.
 */
public class MapView extends FrameLayout {

	private static final int NORMAL_COLOR = 0xFFF2EFE9;
	private static final int SATELLITE_COLOR = 0xFF3B4A3A;
	private static final int MARKER_COLOR = 0xFFE53935;
	private static final int MARKER_HIT_RADIUS = 30;
	private static final int INFO_WINDOW_DEFAULT_WIDTH = 160;
	private static final int INFO_WINDOW_DEFAULT_HEIGHT = 80;

	private final BaiduMap map = new BaiduMap(this);
	private final MapArea mapArea;
	private final int touchSlop;
	private float downX;
	private float downY;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mapArea = new MapArea(context);
		addView(mapArea, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// A blank box with no click handling, whereas the SDK's zoom controls change the zoom when
		// pressed.
		View zoomButtons = new View(context);
		zoomButtons.setBackgroundColor(0xFFFFFFFF);
		addView(zoomButtons, new LayoutParams(40, 80, Gravity.BOTTOM | Gravity.END));
		View scaleBar = new View(context);
		scaleBar.setBackgroundColor(0xFF333333);
		addView(scaleBar, new LayoutParams(100, 4, Gravity.BOTTOM | Gravity.START));
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * Empty here, while the SDK's MapView pauses its map rendering; onDestroy is empty too,
	 * whereas the SDK's frees the map's resources and must be called when the view goes away.
	 */
	public void onPause() {
	}

	public void onResume() {
		redraw();
	}

	public void onDestroy() {
	}

	/** Redraws the map area; safe to call from any thread. */
	void redraw() {
		mapArea.postInvalidate();
	}

	/**
	 * Only taps are recognised here, and they are dispatched on release; drags and pinches neither
	 * pan nor zoom this stub, unlike the SDK's map, which follows those gestures.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP
				&& Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop) {
			handleTap(Math.round(event.getX()), Math.round(event.getY()));
		}
		return true;
	}

	private void handleTap(int x, int y) {
		Projection projection = map.getProjection();
		InfoWindow window = map.getInfoWindow();
		if (window != null && infoWindowBounds(window, projection).contains(x, y)) {
			if (window.getOnInfoWindowClickListener() != null) {
				window.getOnInfoWindowClickListener().onInfoWindowClick();
			}
			return;
		}
		// A marker counts as hit within MARKER_HIT_RADIUS of its drawn dot; the SDK instead tests
		// against the marker's icon.
		Marker nearest = null;
		double nearestDistance = MARKER_HIT_RADIUS;
		for (Overlay overlay : map.getOverlays()) {
			Point p = overlay instanceof Marker
					? projection.toScreenLocation(((Marker) overlay).getPosition()) : null;
			// On a tie the later (upper) marker wins.
			if (p != null && Math.hypot(p.x - x, p.y - y) <= nearestDistance) {
				nearest = (Marker) overlay;
				nearestDistance = Math.hypot(p.x - x, p.y - y);
			}
		}
		if (nearest != null) {
			if (map.getOnMarkerClickListener() != null) {
				map.getOnMarkerClickListener().onMarkerClick(nearest);
			}
		} else if (map.getOnMapClickListener() != null) {
			map.getOnMapClickListener().onMapClick(projection.fromScreenLocation(new Point(x, y)));
		}
	}

	/** Screen box of the info window; lays out its view, if it has one, to that size. */
	private static Rect infoWindowBounds(InfoWindow window, Projection projection) {
		Point p = projection.toScreenLocation(window.getPosition());
		if (p == null) {
			return new Rect();
		}
		View content = window.getBitmapDescriptor() == null ? null
				: window.getBitmapDescriptor().getView();
		int width = INFO_WINDOW_DEFAULT_WIDTH;
		int height = INFO_WINDOW_DEFAULT_HEIGHT;
		if (content != null) {
			int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			content.measure(unspecified, unspecified);
			if (content.getMeasuredWidth() > 0 && content.getMeasuredHeight() > 0) {
				width = content.getMeasuredWidth();
				height = content.getMeasuredHeight();
			}
			content.layout(0, 0, width, height);
		}
		int bottom = p.y + window.getYOffset();
		return new Rect(p.x - width / 2, bottom - height, p.x - width / 2 + width, bottom);
	}

	/** Child 0: background plus shapes, then markers as dots, then the info window. */
	private class MapArea extends View {

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		MapArea(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(map.getMapType() == BaiduMap.MAP_TYPE_SATELLITE
					? SATELLITE_COLOR : NORMAL_COLOR);
			Projection projection = map.getProjection();
			List<Overlay> overlays = map.getOverlays();
			for (Overlay overlay : overlays) {
				OverlayOptions options = overlay.getOptions();
				if (options instanceof CircleOptions) {
					drawCircle(canvas, projection, (CircleOptions) options);
				} else if (options instanceof PolylineOptions) {
					drawPolyline(canvas, projection, (PolylineOptions) options);
				} else if (options instanceof TextOptions) {
					drawText(canvas, projection, (TextOptions) options);
				}
			}
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(MARKER_COLOR);
			for (Overlay overlay : overlays) {
				Point p = overlay instanceof Marker
						? projection.toScreenLocation(((Marker) overlay).getPosition()) : null;
				if (p != null) {
					canvas.drawCircle(p.x, p.y, 8, paint);
				}
			}
			InfoWindow window = map.getInfoWindow();
			if (window != null) {
				Rect box = infoWindowBounds(window, projection);
				View content = window.getBitmapDescriptor() == null ? null
						: window.getBitmapDescriptor().getView();
				if (content != null) {
					canvas.save();
					canvas.translate(box.left, box.top);
					content.draw(canvas);
					canvas.restore();
				} else {
					paint.setColor(0xFFFFFFFF);
					canvas.drawRect(box, paint);
				}
			}
		}

		private void drawCircle(Canvas canvas, Projection projection, CircleOptions circle) {
			LatLng center = circle.getCenter();
			if (center == null) {
				return;
			}
			Point c = projection.toScreenLocation(center);
			Point edge = projection.toScreenLocation(
					new LatLng(center.latitude + circle.getRadius() / 111320.0, center.longitude));
			float radius = Math.max(1, Math.abs(c.y - edge.y));
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(circle.getFillColor());
			canvas.drawCircle(c.x, c.y, radius, paint);
			if (circle.getStroke() != null) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(circle.getStroke().getWidth());
				paint.setColor(circle.getStroke().getColor());
				canvas.drawCircle(c.x, c.y, radius, paint);
			}
		}

		private void drawPolyline(Canvas canvas, Projection projection, PolylineOptions line) {
			Path path = new Path();
			boolean first = true;
			for (LatLng point : line.getPoints()) {
				Point p = projection.toScreenLocation(point);
				if (first) {
					path.moveTo(p.x, p.y);
					first = false;
				} else {
					path.lineTo(p.x, p.y);
				}
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(line.getWidth());
			paint.setColor(line.getColor());
			canvas.drawPath(path, paint);
		}

		private void drawText(Canvas canvas, Projection projection, TextOptions text) {
			if (text.getText() == null || text.getPosition() == null) {
				return;
			}
			Point p = projection.toScreenLocation(text.getPosition());
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(text.getFontSize());
			float halfWidth = paint.measureText(text.getText()) / 2;
			canvas.save();
			canvas.rotate(text.getRotate(), p.x, p.y);
			paint.setColor(text.getBgColor());
			canvas.drawRect(p.x - halfWidth, p.y - text.getFontSize(), p.x + halfWidth, p.y, paint);
			paint.setColor(text.getFontColor());
			canvas.drawText(text.getText(), p.x - halfWidth, p.y - paint.descent(), paint);
			canvas.restore();
		}
	}
}
