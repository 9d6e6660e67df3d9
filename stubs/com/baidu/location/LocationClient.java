/*
 * Stand-in for Baidu's location SDK (not served by any registry here). It hands on to Android's
 * LocationManager: fixes from the GPS provider, one every scan span, each told to the listeners as a
 * BDLocation on the main thread.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager locationManager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();

	private final LocationListener fixListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude());
			for (BDLocationListener listener : listeners)
				listener.onReceiveLocation(fix);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0, fixListener, Looper.getMainLooper());
	}

	public void stop() {
		locationManager.removeUpdates(fixListener);
	}
}
