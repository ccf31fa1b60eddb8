// Stand-in for AMap's search SDK (com.amap.api.services.poisearch): searches the places of the
// stand-in's data file, named by the system property "amap.pois" (default stubs/amap-pois.txt), one
// place a line: name|address|province|city|district|latitude|longitude ('#' starts a comment line).
// A search finds the places within the bound's radius whose name holds the query's keyword, nearest
// first, and gives the query's page of them (pages count from 0). The stand-in's places have no
// categories, so the query's type and city don't narrow the search.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PoiSearch {

	/** The result code when the data file can't be read. */
	public static final int ERROR_CODE_DATA = 1;

	private final Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	/** Searches the query's current page and gives the result to the listener on the main looper. */
	public void searchPOIAsyn() {
		PoiResult found;
		int code;
		try {
			found = new PoiResult(query, search(query.pageNum));
			code = 0;
		} catch (IOException | RuntimeException e) {
			found = null;
			code = ERROR_CODE_DATA;
		}
		final PoiResult result = found;
		final int rCode = code;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPoiSearched(result, rCode);
			}
		});
	}

	private ArrayList<PoiItem> search(int pageNum) throws IOException {
		ArrayList<PoiItem> found = new ArrayList<PoiItem>();
		LatLonPoint centre = bound.center;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("amap.pois", "stubs/amap-pois.txt")),
				StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|");
			LatLonPoint point = new LatLonPoint(Double.parseDouble(f[5].trim()), Double.parseDouble(f[6].trim()));
			int distance = (int) Math.round(metres(centre, point));
			if (distance <= bound.radiusInMeters && f[0].contains(query.keyword)) {
				found.add(new PoiItem(f[0], f[1], f[2], f[3], f[4], point, distance));
			}
		}
		Collections.sort(found, new Comparator<PoiItem>() {
			@Override
			public int compare(PoiItem a, PoiItem b) {
				return a.getDistance() - b.getDistance();
			}
		});
		int from = Math.min(pageNum * query.pageSize, found.size());
		return new ArrayList<PoiItem>(found.subList(from, Math.min(from + query.pageSize, found.size())));
	}

	/** Great-circle distance in metres. */
	private static double metres(LatLonPoint a, LatLonPoint b) {
		double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
		double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.getLatitude()))
				* Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}

	public static class Query {

		private final String keyword;
		private int pageSize = 20;
		private int pageNum;

		/** The type and the city are taken but don't narrow the stand-in's search. */
		public Query(String keyword, String type, String city) {
			this.keyword = keyword;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}
	}

	public static class SearchBound {

		private final LatLonPoint center;
		private final int radiusInMeters;

		public SearchBound(LatLonPoint center, int radiusInMeters) {
			this.center = center;
			this.radiusInMeters = radiusInMeters;
		}
	}
}
