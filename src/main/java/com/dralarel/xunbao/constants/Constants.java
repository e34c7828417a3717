/*
 * Holds service base addresses as static strings. Only url can be reached from outside, through
 * getUrl, which returns it unchanged.
 */
package com.dralarel.xunbao.constants;

public class Constants {
	// 路径
	private static String url = "http://app.service-host.example:8080/SWAP/";
	 private static String url2 = "http://app.service-host.example:8080/SWAP/";
	 private static String url4 = "http://app.service-host.example:8008/SWAP/";
	 private static String url3 = "http://app.service-host.example:8088/SWAP/";

	private static String url5 = "http://app.service-host.example:8080/SmartWatches/";

	/**
	 * 
	 * 地址
	 */
	public static String getUrl() {
		return url;
	}
}
