// Stand-in for the Baidu map SDK class SDKInitializer.
package com.baidu.mapapi;

import android.content.Context;

public final class SDKInitializer {

	private SDKInitializer() {
	}

	/** Nothing to set up: the stand-in has no native engine or key check. */
	public static void initialize(Context context) {
	}
}
