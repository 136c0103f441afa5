/*
 * Forwards each call to android.util.Log at the same level, only while the private LOGD flag is
 * true; it starts false.
 */
package net.pelbetro.ntobeplayer.utils;

import android.util.Log;

public class nLog {
	private static boolean LOGD = false;
	public static void e(String tag, String message) {

		if (LOGD) {
			Log.e(tag, message);
		}
	}
	public static void v(String tag, String message) {
		if (LOGD) {
			Log.v(tag, message);
		}
	}
	public static void i(String tag, String message) {
		if (LOGD) {
			Log.i(tag, message);
		}
	}
	public static void d(String tag, String message) {
		if (LOGD) {
			Log.d(tag, message);
		}
	}
	/**
	 * Logs at error level under the fixed tag "nLog".
	 */
	public static void e( String message) {
		if (LOGD) {
			Log.e("nLog", message);
		}
	}
}
