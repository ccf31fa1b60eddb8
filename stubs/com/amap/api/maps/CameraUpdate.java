// Stand-in for AMap's map SDK (com.amap.api.maps): a change of the map's camera (made by CameraUpdateFactory).
package com.amap.api.maps;

public final class CameraUpdate {

	CameraUpdate() {
	}
}
