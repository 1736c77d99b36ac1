package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttp;
import com.elravik.Util.SdkHttpListener;
import com.elravik.Util.SdkUrls;

import java.util.Hashtable;

public class UserWrapper {
	/**
	 * Results reach listeners on the GL thread through UserResultNotifier, never on the caller's
	 * thread.
	 */
	public static void onActionResult(InterfaceUser user, int code, String msg) {
		PluginWrapper.runOnGLThread(new UserResultNotifier(user, code, msg));
	}

	/**
	 * Posts params to their server_url when given, else to the user server's access_token path.
	 */
	public static void getAccessToken(Context context, Hashtable<String, String> params,
			SdkHttpListener listener) {
		String url = params.get("server_url");
		// Only a missing server_url falls back to the default path; an empty value is posted to as
		// given.
		if (url == null) {
			url = SdkUrls.primaryUrl + "access_token";
		}
		SdkHttp.post(url, params, listener);
	}
}
