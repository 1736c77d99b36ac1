/*
 * Turns the payment reply into a pay result with an empty message. An errMsg of "success" gives
 * code 0, any other errMsg or unparsable or errMsg-less JSON gives 1, and a transport error gives
 * 3.
 */
package com.elravik.framework;

import com.elravik.Util.SdkHttpListener;

import org.json.JSONException;
import org.json.JSONObject;

class PaymentListener implements SdkHttpListener {
	final IAPDebug debug;

	PaymentListener(IAPDebug debug) {
		this.debug = debug;
	}

	@Override
	public void onError() {
		this.debug.payResult(3, "");
	}

	@Override
	public void onResponse(String response) {
		PluginHelper.logD("onResponse", response);
		try {
			JSONObject objJson = new JSONObject(response);
			String errMsg = objJson.getString("errMsg");
			if ((errMsg != null) && (errMsg.equals("success"))) {
				this.debug.payResult(0, "");
			} else {
				this.debug.payResult(1, "");
			}
		} catch (JSONException e) {
			this.debug.payResult(1, "");
		}
	}
}
