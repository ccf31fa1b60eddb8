// Stand-in for AMap's location SDK (com.amap.api.location): no device or network locating; the
// location is a setting. Each key below is read from the system property "amap.<key>" if set, else
// from the properties file that the system property "amap.properties" names (default
// stubs/amap.properties): latitude, longitude, address, citycode. An empty or missing latitude or
// longitude means no location: the listener then gets a location whose error code is not 0.
package com.amap.api.location;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.location.core.AMapLocException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * Each requestLocationData delivers one result to its listener on the main looper (the callers ask
 * for a single fix with minTime -1), unless removeUpdates or destroy comes first.
 */
public class LocationManagerProxy {

	public static final int ERROR_CODE_NO_LOCATION = 1;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private LocationManagerProxy() {
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	/** The location is a setting here, so GPS or not gives the same result. */
	public void setGpsEnable(boolean enable) {
	}

	public void requestLocationData(final String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		handler.postAtTime(new Runnable() {
			@Override
			public void run() {
				listener.onLocationChanged(locate(provider));
			}
		}, listener, SystemClock.uptimeMillis());
	}

	public void removeUpdates(AMapLocationListener listener) {
		handler.removeCallbacksAndMessages(listener);
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
	}

	/** The older spelling of destroy; the callers use both. */
	public void destory() {
		destroy();
	}

	private static AMapLocation locate(String provider) {
		Properties settings = readSettings();
		String latitude = setting(settings, "latitude");
		String longitude = setting(settings, "longitude");
		if (latitude.isEmpty() || longitude.isEmpty()) {
			return new AMapLocation(provider, new AMapLocException(ERROR_CODE_NO_LOCATION, "no location set"));
		}
		AMapLocation location = new AMapLocation(provider, new AMapLocException(0, "success"));
		location.setLatitude(Double.parseDouble(latitude));
		location.setLongitude(Double.parseDouble(longitude));
		location.setTime(System.currentTimeMillis());
		location.setAddress(setting(settings, "address"));
		Bundle extras = new Bundle();
		extras.putString("citycode", setting(settings, "citycode"));
		location.setExtras(extras);
		return location;
	}

	private static String setting(Properties settings, String key) {
		return System.getProperty("amap." + key, settings.getProperty(key, "")).trim();
	}

	private static Properties readSettings() {
		Properties settings = new Properties();
		String path = System.getProperty("amap.properties", "stubs/amap.properties");
		try (Reader in = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
			settings.load(in);
		} catch (IOException e) {
			// no file: only the system properties count
		}
		return settings;
	}
}
