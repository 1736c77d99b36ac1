/*
 * Shows the pay plug-in's Pay/Cancel confirmation dialog, filling the plugin_pay_message format
 * string with payload.
 */
package com.elravik.framework;

import android.app.AlertDialog;

/**
 * The pay confirmation dialog; run it on the UI thread.
 */
class PayDialogHolder implements Runnable {
	final IAPDebug debug;
	final String goodsId;
	/**
	 * From startPay this is the product name, shown in the message.
	 */
	final String payload;

	PayDialogHolder(IAPDebug debug, String goodsId, String payload) {
		this.debug = debug;
		this.goodsId = goodsId;
		this.payload = payload;
	}

	@Override
	public void run() {
		// One listener serves both buttons.
		PayConfirmListener listener = new PayConfirmListener(this);
		new AlertDialog.Builder(this.debug.mContext)
				.setTitle(this.debug.getResourceId("plugin_pay_title", "string"))
				.setMessage(this.debug.mContext.getString(
						this.debug.getResourceId("plugin_pay_message", "string"), this.payload))
				.setPositiveButton("Pay", listener).setNegativeButton("Cancel", listener).create()
				.show();
	}
}
