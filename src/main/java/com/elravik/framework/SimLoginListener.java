/*
 * Handles the simulated-login reply and chains into the access-token request. An errMsg of
 * "success" stores the returned user and session ids in UserDebug. It then calls
 * UserWrapper.getAccessToken with an AccessTokenListener, which reports the final outcome to this
 * same callback. Any other errMsg, a transport error, or a JSON error gives onFailed with code 5.
 */
package com.elravik.framework;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

class SimLoginListener implements SdkHttpListener {
	final IAPDebug debug;
	final ILoginCallback callback;

	SimLoginListener(IAPDebug debug, ILoginCallback callback) {
		this.debug = debug;
		this.callback = callback;
	}

	@Override
	public void onError() {
		this.callback.onFailed(5, "");
	}

	@Override
	public void onResponse(String response) {
		PluginHelper.logD("onResponse", response);
		try {
			JSONObject objJson = new JSONObject(response);
			String errMsg = objJson.getString("errMsg");

			if ((errMsg != null) && (errMsg.equals("success"))) {
				// A reply missing data, user_id or session_id throws here and ends in onFailed
				// with code 5.
				JSONObject jsonUserInfo = objJson.getJSONObject("data");
				PluginHelper.logD("data", jsonUserInfo.toString());
				UserDebug.setSimUserInfo(jsonUserInfo.getString("user_id"),
						jsonUserInfo.getString("session_id"));

				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("channel", "simsdk");
				params.put("server_url", this.debug.mServerUrl);
				params.put("session_id", UserDebug.getSimSessionId());
				params.put("user_id", UserDebug.getSimUserId());

				UserWrapper.getAccessToken(this.debug.mContext, params,
						new AccessTokenListener(this));
			} else {
				this.callback.onFailed(5, "");
			}

		} catch (JSONException e) {
			this.callback.onFailed(5, "");
		}
	}
}
