/*
 * Static wrappers that write tagged debug and error lines to the Android log.
 */
package com.elravik.framework;

import android.util.Log;

public class PluginHelper {
	public static void logD(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void logE(String tag, String msg) {
		Log.e(tag, msg);
	}
}
