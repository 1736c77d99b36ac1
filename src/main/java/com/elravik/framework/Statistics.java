package com.elravik.framework;

import android.util.Log;

public class Statistics {
	/**
	 * Records a plug-in result as one log line, e.g. "UserDebug 2 ok".
	 */
	public static void onActionResult(String plugin, int code, String msg) {
		// Only a debug log line; nothing is stored or sent.
		Log.d("Statistics", plugin + " " + code + " " + msg);
	}
}
