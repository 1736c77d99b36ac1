/*
 * Handles the enterprise-domain lookup that comes before order creation in the IAP debug flow. A
 * status of "0" with a non-empty domain rewrites both shared SdkUrls and then requests an order id
 * for mGoodsInfo. Every other outcome, including a transport error or a thrown exception, reports
 * pay code 1 with a reason.
 */
package com.elravik.framework;

import com.elravik.Util.SdkHttpListener;
import com.elravik.Util.SdkUrls;
import com.elravik.Util.SdkUtils;

import org.json.JSONObject;

class EEDomainListener implements SdkHttpListener {
	final IAPDebug debug;

	EEDomainListener(IAPDebug debug) {
		this.debug = debug;
	}

	@Override
	public void onError() {
		this.debug.payResult(1, "get EE domain onError");
	}

	@Override
	public void onResponse(String response) {
		try {
			PluginHelper.logD("getEEDomain", response);
			JSONObject objJson = new JSONObject(response);
			String status = (String) objJson.opt("status");
			if ((status == null) || (!status.equals("0"))) {
				// The raw reply text becomes the failure message here.
				this.debug.payResult(1, response);
				return;
			}
	
			String domain = (String) objJson.opt("domain");
			if ((domain == null) || (domain.equals(""))) {
				this.debug.payResult(1, "please go to Client to set up the enterprise edition of the domain name");
				return;
			}
	
			// Point the server URLs at the enterprise edition domain
			SdkUrls.primaryUrl = SdkUtils.replaceDomain(SdkUrls.primaryUrl, domain);
			SdkUrls.secondaryUrl = SdkUtils.replaceDomain(SdkUrls.secondaryUrl, domain);
			
			// This runs only after both URLs point at the new domain.
			debug.getOrderId(debug.mGoodsInfo);
		} catch (Exception e) {
			PluginHelper.logE("getEEDomain", e.toString());
			this.debug.payResult(1, "getEEDomain" + e.toString());
		}
	}
}
