// Stand-in for AMap's AMapLocation (com.amap.api.location): a fix with its address, or an error code.
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

/**
 * Holds either a fix copied from a Location, with place names from an optional Address, or an
 * error code and text under provider "lbs".
 */
public class AMapLocation extends Location {
	public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
	public static final int ERROR_CODE_FAILURE_NOWIFIANDAP = 13;
	public static final int ERROR_CODE_FAILURE_SIMULATION_LOCATION = 15;

	private int errorCode;
	private String errorInfo = "success";
	private String country, province, city, district, street, streetNum;

	AMapLocation(Location fix, Address address) {
		super(fix);
		if (address != null) {
			country = address.getCountryName();
			province = address.getAdminArea();
			city = address.getLocality();
			district = address.getSubLocality();
			street = address.getThoroughfare();
			streetNum = address.getSubThoroughfare();
		}
	}

	AMapLocation(int errorCode, String errorInfo) {
		super("lbs");
		this.errorCode = errorCode;
		this.errorInfo = errorInfo;
	}

	public int getErrorCode() { return errorCode; }
	public String getErrorInfo() { return errorInfo; }
	public String getCountry() { return country; }
	public String getProvince() { return province; }
	public String getCity() { return city; }
	public String getDistrict() { return district; }
	public String getStreet() { return street; }
	public String getStreetNum() { return streetNum; }
}
