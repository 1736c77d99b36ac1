/*
 * Handles the logout reply. An errMsg equal to "success" clears UserDebug.mLogined and reports
 * action result 7. A transport error, any other errMsg, or unparsable JSON reports 8.
 */
package com.elravik.framework;

import com.elravik.Util.SdkHttpListener;

import org.json.JSONException;
import org.json.JSONObject;

class LogoutListener implements SdkHttpListener {
	final UserDebug debug;

	LogoutListener(UserDebug debug) {
		this.debug = debug;
	}

	@Override
	public void onError() {
		UserWrapper.onActionResult(this.debug.mAdapter, 8, "");
	}

	@Override
	public void onResponse(String response) {
		PluginHelper.logD("onResponse", response);
		try {
			JSONObject objJson = new JSONObject(response);
			// A reply without errMsg throws here and ends as result 8.
			String errMsg = objJson.getString("errMsg");
			if ((errMsg != null) && (errMsg.equals("success"))) {
				UserDebug.mLogined = false;
				UserWrapper.onActionResult(this.debug.mAdapter, 7, "");
			} else {
				UserWrapper.onActionResult(this.debug.mAdapter, 8, "");
			}
		} catch (JSONException e) {
			UserWrapper.onActionResult(this.debug.mAdapter, 8, "");
		}
	}
}
