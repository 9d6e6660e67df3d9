/*
 * Each method passes the tag and text to the matching android.util.Log level when
 * BuildConfig.DEBUG is set, and returns without logging otherwise.
 */
package no.nordicsemi.pgt.nrftoolbox.utility;

import android.util.Log;

import no.nordicsemi.pgt.gotcha2.BuildConfig;

/**
 * Logs only in debug builds.
 */
public class DebugLogger {

	public static void d(final String tag, final String text) {
		if (BuildConfig.DEBUG)
			Log.d(tag, text);
	}

	public static void w(final String tag, final String text) {
		if (BuildConfig.DEBUG)
			Log.w(tag, text);
	}
}
