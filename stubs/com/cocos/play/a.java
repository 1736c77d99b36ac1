// Stand-in for the Cocos Play runtime's result sink (the runtime is not here): each method logs
// what it got with tag "CocosPlay", e.g. "e com/x/UserDebug32 2 ok".
// a pay, b push, c share, d social, e user, f ads, g REC, h custom.
package com.cocos.play;

import android.util.Log;

public class a {
	public static final String TAG = "CocosPlay";

	public static void a(String cls, int code, String msg) {
		Log.d(TAG, "a " + cls + " " + code + " " + msg);
	}

	public static void b(String cls, int code, String msg) {
		Log.d(TAG, "b " + cls + " " + code + " " + msg);
	}

	public static void c(String cls, int code, String msg) {
		Log.d(TAG, "c " + cls + " " + code + " " + msg);
	}

	public static void d(String cls, int code, String msg) {
		Log.d(TAG, "d " + cls + " " + code + " " + msg);
	}

	public static void e(String cls, int code, String msg) {
		Log.d(TAG, "e " + cls + " " + code + " " + msg);
	}

	public static void f(String cls, int code, String msg) {
		Log.d(TAG, "f " + cls + " " + code + " " + msg);
	}

	public static void g(String cls, int code, String msg) {
		Log.d(TAG, "g " + cls + " " + code + " " + msg);
	}

	public static void h(String cls, int code, String msg) {
		Log.d(TAG, "h " + cls + " " + code + " " + msg);
	}
}
