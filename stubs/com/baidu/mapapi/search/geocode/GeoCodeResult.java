// Stand-in for the Baidu map SDK class GeoCodeResult.
package com.baidu.mapapi.search.geocode;

/** Answer to a forward geocode; the stand-in never makes one. */
public class GeoCodeResult {
}
