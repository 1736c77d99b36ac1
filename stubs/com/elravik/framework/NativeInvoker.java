// Stand-in for the JNI face of the native plug-in framework (C++, not here): each call is logged
// with tag "NativeInvoker" in one line, e.g.
// "nativeOnUserResult com/elravik/framework/UserDebug32 0 init success".
package com.elravik.framework;

import android.util.Log;

public class NativeInvoker {
	public static final String TAG = "NativeInvoker";

	public static void nativeOnUserResult(String cls, int code, String msg) {
		Log.d(TAG, "nativeOnUserResult " + cls + " " + code + " " + msg);
	}

	public static void nativeOnPayResult(String cls, int code, String msg) {
		Log.d(TAG, "nativeOnPayResult " + cls + " " + code + " " + msg);
	}

	public static void nativeOnSocialResult(String cls, int code, String msg) {
		Log.d(TAG, "nativeOnSocialResult " + cls + " " + code + " " + msg);
	}

	public static void nativeOnShareResult(String cls, int code, String msg) {
		Log.d(TAG, "nativeOnShareResult " + cls + " " + code + " " + msg);
	}

	public static void nativeOnAdsResult(String cls, int code, String msg) {
		Log.d(TAG, "nativeOnAdsResult " + cls + " " + code + " " + msg);
	}

	public static void nativeOnCustomResult(String cls, int code, String msg) {
		Log.d(TAG, "nativeOnCustomResult " + cls + " " + code + " " + msg);
	}

	public static void nativeOnRECResult(String cls, int code, String msg) {
		Log.d(TAG, "nativeOnRECResult " + cls + " " + code + " " + msg);
	}

	public static void nativeOnPushResult(String cls, int code, String msg) {
		Log.d(TAG, "nativeOnPushResult " + cls + " " + code + " " + msg);
	}

	public static void loadAdTrackingPlugin(String cls) {
		Log.d(TAG, "loadAdTrackingPlugin " + cls);
	}
}
