// Stand-in for the Baidu map SDK class GeoCoder.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.Locale;

/**
 * There is no address service here: a reverse geocode answers with the coordinates written out,
 * e.g. "北纬39.88833 东经116.46718", posted to the main looper like an asynchronous reply.
 */
public class GeoCoder {

	private volatile OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/** Replies to requests not yet answered, and later ones, go nowhere. */
	public void destroy() {
		listener = null;
	}

	/** Returns false, and answers nothing, when no location is given. */
	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final LatLng location = option == null ? null : option.getLocation();
		if (location == null) {
			return false;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				OnGetGeoCoderResultListener target = listener;
				if (target != null) {
					target.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(describe(location)));
				}
			}
		});
		return true;
	}

	private static String describe(LatLng location) {
		return String.format(Locale.US, "%s%.5f %s%.5f",
				location.latitude < 0 ? "南纬" : "北纬", Math.abs(location.latitude),
				location.longitude < 0 ? "西经" : "东经", Math.abs(location.longitude));
	}
}
