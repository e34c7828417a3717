// Stand-in for the Baidu map SDK class BitmapDescriptor.
package com.baidu.mapapi.map;

import android.view.View;

/** Remembers where an image came from: a drawable resource id or a view. */
public class BitmapDescriptor {

	private final int resourceId;
	private final View view;

	BitmapDescriptor(int resourceId, View view) {
		this.resourceId = resourceId;
		this.view = view;
	}

	/** The drawable resource id, or 0 when made from a view. */
	public int getResourceId() {
		return resourceId;
	}

	View getView() {
		return view;
	}
}
