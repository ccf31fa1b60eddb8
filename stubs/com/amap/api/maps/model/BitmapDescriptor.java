// Stand-in for AMap's map SDK (com.amap.api.maps.model): an image for the map (made by BitmapDescriptorFactory).
package com.amap.api.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
