/*
 * Handles the reply to the access-token request made by SimLoginListener and reports to that
 * listener's login callback. A status of "ok" gives onSuccessed with code 2 and the "ext" text; a
 * transport error, any other status, or unparsable JSON gives onFailed with code 5.
 */
package com.elravik.framework;

import com.elravik.Util.SdkHttpListener;

import org.json.JSONException;
import org.json.JSONObject;

class AccessTokenListener implements SdkHttpListener {
	final SimLoginListener owner;

	AccessTokenListener(SimLoginListener owner) {
		this.owner = owner;
	}

	@Override
	public void onError() {
		this.owner.callback.onFailed(5, "");
	}

	@Override
	public void onResponse(String response) {
		PluginHelper.logD("onResponse", response);
		try {
			JSONObject objJson = new JSONObject(response);
			// getString throws when "status" is absent, so such a reply ends in the catch branch
			// as a failure.
			String status = objJson.getString("status");
			if ((status != null) && (status.equals("ok"))) {
				String extra = objJson.optString("ext");
				if (null == extra) {
					extra = "";
				}
				this.owner.callback.onSuccessed(2, extra);
			} else {
				this.owner.callback.onFailed(5, "");
			}
		} catch (JSONException e) {
			this.owner.callback.onFailed(5, "");
		}
	}
}
