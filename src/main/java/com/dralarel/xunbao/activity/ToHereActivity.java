/*
 * Draws a straight line between two points passed as intent extras (startlat/startlon and
 * endlat/endlon), marks each end with its own icon and zooms to level 15 on the end point. A
 * missing extra reads as 0, so that point falls at latitude 0, longitude 0. Each pause, resume and
 * destroy is passed on to the MapView so the map follows the activity's lifecycle.
 */
package com.dralarel.xunbao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.dralarel.xunbao.R;
import com.dralarel.xunbao.util.SysApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 到这里去：shows the parent's position (start) and the child's (end) joined by a line, centred on
 * the child. No route service exists, so the line is the route.
 */
public class ToHereActivity extends Activity {
	private MapView mMapView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tohere);
		SysApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		LatLng start = new LatLng(intent.getDoubleExtra("startlat", 0),
				intent.getDoubleExtra("startlon", 0));
		LatLng end = new LatLng(intent.getDoubleExtra("endlat", 0),
				intent.getDoubleExtra("endlon", 0));

		mMapView = (MapView) findViewById(R.id.bmapView);
		BaiduMap mBaiduMap = mMapView.getMap();
		// The higher index goes first; removing child 1 first would shift the child at index 2
		// down to 1.
		mMapView.removeViewAt(2);
		mMapView.removeViewAt(1);
		mBaiduMap.addOverlay(new MarkerOptions().position(start).zIndex(5)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_st)));
		mBaiduMap.addOverlay(new MarkerOptions().position(end).zIndex(5)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_en)));
		List<LatLng> points = new ArrayList<LatLng>();
		points.add(start);
		points.add(end);
		// The colour is ARGB: alpha 0xAA, 170 of 255 or about two thirds opaque, over a blue.
		mBaiduMap.addOverlay(new PolylineOptions().width(3).color(0xAA499BF7).points(points));
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(end, 15));
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}
}
