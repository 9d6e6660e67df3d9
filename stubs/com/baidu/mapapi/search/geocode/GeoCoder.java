/*
 * Stand-in for Baidu's search SDK (not served by any registry here). A reverse look-up takes a
 * BD-09 point, as the SDK's does, turns it back to gcj02 (the inverse of
 * LocationDataBase.getBdLL()) and hands it on to Android's Geocoder off the main thread; the
 * answer comes back to the listener on the main thread. As the LocationClient stand-in passes
 * Android's fixes on unchanged, the look-up lands on the fix itself.
 */
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class GeoCoder {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/** Lets the listener go: a look-up still under way answers no one. */
	public void destroy() {
		listener = null;
	}

	public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
		final Context context;
		try {
			// Like the SDK, it needs no Context from its caller: it works in the application's.
			context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return false;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
				try {
					final double xPi = Math.PI * 3000.0 / 180.0;
					double x = option.location.longitude - 0.0065, y = option.location.latitude - 0.006;
					double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * xPi);
					double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * xPi);
					List<Address> found = new Geocoder(context).getFromLocation(z * Math.sin(theta), z * Math.cos(theta), 1);
					if (found != null && !found.isEmpty() && found.get(0).getAddressLine(0) != null) {
						result.address = found.get(0).getAddressLine(0);
						result.error = SearchResult.ERRORNO.NO_ERROR;
					}
				} catch (Exception e) {
					// Not found: the result keeps its error.
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.onGetReverseGeoCodeResult(result);
					}
				});
			}
		}).start();
		return true;
	}
}
