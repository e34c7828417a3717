// Stand-in for the Baidu map SDK class Overlay.
package com.baidu.mapapi.map;

/** Something placed on a BaiduMap; keeps the options it was made from. */
public class Overlay {

	private final OverlayOptions options;
	volatile BaiduMap map;

	Overlay(BaiduMap map, OverlayOptions options) {
		this.map = map;
		this.options = options;
	}

	public OverlayOptions getOptions() {
		return options;
	}

	/** Takes this overlay off its map; does nothing if it is no longer on one. */
	public void remove() {
		BaiduMap owner = map;
		if (owner != null) {
			owner.removeOverlay(this);
		}
	}
}
