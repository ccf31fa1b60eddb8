// Stand-in for AMap's map SDK (com.amap.api.maps): the map of a MapView. It has no tiles to draw, so
// the camera, the style and the location type change nothing that shows; its location layer does
// start and stop the LocationSource, as AMap's does.
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.MyLocationStyle;

public class AMap {

	public static final int LOCATION_TYPE_LOCATE = 1;

	private final UiSettings uiSettings = new UiSettings();
	private LocationSource locationSource;

	/** Takes the source's locations; with no map drawn, there is no location mark to move. */
	private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
		}
	};

	AMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
	}

	public void setMyLocationStyle(MyLocationStyle style) {
	}

	public void setMyLocationType(int type) {
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	/** Enabling the location layer activates the location source; disabling it deactivates it. */
	public void setMyLocationEnabled(boolean enabled) {
		if (locationSource == null) {
			return;
		}
		if (enabled) {
			locationSource.activate(myLocationListener);
		} else {
			locationSource.deactivate();
		}
	}

	public void clear() {
	}
}
