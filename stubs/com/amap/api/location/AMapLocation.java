// Stand-in for AMap's location SDK (com.amap.api.location): a location with its address and outcome.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

/**
 * A found location carries the error code 0, its address and, in its extras, "citycode".
 */
public class AMapLocation extends Location {

	private final AMapLocException aMapException;
	private String address;

	public AMapLocation(String provider, AMapLocException aMapException) {
		super(provider);
		this.aMapException = aMapException;
	}

	public AMapLocException getAMapException() {
		return aMapException;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
