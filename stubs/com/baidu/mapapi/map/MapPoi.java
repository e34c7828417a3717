// Stand-in for the Baidu map SDK class MapPoi.
package com.baidu.mapapi.map;

/** The stand-in map has no points of interest, so nothing ever hands one out. */
public class MapPoi {
}
