/*
 * Handles the order-creation reply. Status "ok" stores data.order_id in the shared mOrderId and
 * passes it with the amount to addPayment. Any other status, missing keys, or bad JSON give pay
 * code 1, and a transport error gives code 3, each with a null message.
 */
package com.elravik.framework;

import com.elravik.Util.SdkHttpListener;

import org.json.JSONException;
import org.json.JSONObject;

class OrderListener implements SdkHttpListener {
	final IAPDebug debug;
	final float amount;

	OrderListener(IAPDebug debug, float amount) {
		this.debug = debug;
		this.amount = amount;
	}

	@Override
	public void onError() {
		this.debug.payResult(3, null);
	}

	@Override
	public void onResponse(String response) {
		IAPDebug.LogD(response);
		try {
			JSONObject objJson = new JSONObject(response);
			String status = objJson.getString("status");
			if ((status != null) && (status.equals("ok"))) {
				JSONObject data = objJson.getJSONObject("data");
				debug.mOrderId = data.getString("order_id");
				this.debug.addPayment(this.debug.mOrderId, this.amount);

			} else {
				this.debug.payResult(1, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			this.debug.payResult(1, null);
		}
	}
}
