/*
 * Listens to the network and GPS providers and keeps the latest fix from either one in two fields,
 * which the getters read. Callers start with location() and end with close(). Until a fix arrives,
 * both coordinates read 0.0.
 */
package com.dralarel.xunbao.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;

/**
 * The parent's own position, from the device's GPS and network location providers.
 */
public class GetLocation implements LocationListener {
	private LocationManager locationManager;
	private double latitude;
	private double longitude;

	public GetLocation(Context context, BaiduMap baiduMap) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Starts position updates; the last known fix, if any, counts until the first update. */
	public void location() {
		String[] providers = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
		for (String provider : providers) {
			// Providers the device lacks are skipped. For each one present, its last known fix is
			// applied first, network before GPS, so a GPS fix wins if both exist.
			if (locationManager.getAllProviders().contains(provider)) {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null) {
					onLocationChanged(last);
				}
				// At most one update every 5000 ms per provider, with no minimum distance.
				locationManager.requestLocationUpdates(provider, 5000, 0, this);
			}
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void close() {
		// One call removes this listener from every provider it was registered with.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
