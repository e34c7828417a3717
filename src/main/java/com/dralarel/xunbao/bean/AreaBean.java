/*
 * Holds one area record as received, with every field a string, so the centre, radius and number
 * need parsing before any arithmetic. The constructor takes its values in field order; because all
 * six are strings, swapped arguments still compile.
 */
package com.dralarel.xunbao.bean;

/**
 * One safe area (electric fence) of a watch: centre as "lon,lat", radius in metres, mode, name and
 * slot number.
 */
public class AreaBean {
	private String serialNumber;
	private String locationInfo;
	private String scope;
	private String mode;
	private String name;
	private String areaNumber;

	public AreaBean(String serialNumber, String locationInfo, String scope,
			String mode, String name, String areaNumber) {
		this.serialNumber = serialNumber;
		this.locationInfo = locationInfo;
		this.scope = scope;
		this.mode = mode;
		this.name = name;
		this.areaNumber = areaNumber;
	}

	public String getLocationInfo() {
		return locationInfo;
	}

	public String getScope() {
		return scope;
	}

	public String getMode() {
		return mode;
	}

	public String getName() {
		return name;
	}

	public String getAreaNumber() {
		return areaNumber;
	}
}
