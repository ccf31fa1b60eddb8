// Stand-in for AMap's map SDK (com.amap.api.maps): the map's controls and gestures. The stand-in's
// map shows no controls, so these settings change nothing.
package com.amap.api.maps;

public class UiSettings {

	UiSettings() {
	}

	public void setLogoPosition(int position) {
	}

	public void setZoomPosition(int position) {
	}

	public void setTiltGesturesEnabled(boolean enabled) {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
