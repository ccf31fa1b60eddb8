// Stand-in for AMap's map SDK (com.amap.api.maps): makes the camera changes that AMap.moveCamera takes.
package com.amap.api.maps;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate();
	}
}
