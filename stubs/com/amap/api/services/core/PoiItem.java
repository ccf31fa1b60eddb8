// Stand-in for AMap's search SDK (com.amap.api.services.core): a place that a PoiSearch found.
package com.amap.api.services.core;

/**
 * The title is the place's name, the snippet its street address, and the distance the metres from
 * the centre of the search.
 */
public class PoiItem {

	private final String title;
	private final String snippet;
	private final String provinceName;
	private final String cityName;
	private final String adName;
	private final LatLonPoint latLonPoint;
	private final int distance;

	public PoiItem(String title, String snippet, String provinceName, String cityName, String adName,
			LatLonPoint latLonPoint, int distance) {
		this.title = title;
		this.snippet = snippet;
		this.provinceName = provinceName;
		this.cityName = cityName;
		this.adName = adName;
		this.latLonPoint = latLonPoint;
		this.distance = distance;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public String getCityName() {
		return cityName;
	}

	public String getAdName() {
		return adName;
	}

	public LatLonPoint getLatLonPoint() {
		return latLonPoint;
	}

	public int getDistance() {
		return distance;
	}
}
