// Stand-in for AMap's map SDK (com.amap.api.maps): the app's source of the map's own location.
package com.amap.api.maps;

import android.location.Location;

/**
 * AMap activates the source when its location layer is enabled, and the source hands each location
 * it gets to the listener it was given.
 */
public interface LocationSource {

	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
