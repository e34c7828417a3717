// Stand-in for the Baidu map SDK class OverlayOptions.
package com.baidu.mapapi.map;

/** Base of the option objects that describe what BaiduMap.addOverlay places on the map. */
public abstract class OverlayOptions {
}
