// Stand-in for AMap's search SDK (com.amap.api.services.poisearch): the details of one place. The
// stand-in makes no detail searches, so OnPoiSearchListener.onPoiItemDetailSearched is never called.
package com.amap.api.services.poisearch;

public class PoiItemDetail {

	PoiItemDetail() {
	}
}
