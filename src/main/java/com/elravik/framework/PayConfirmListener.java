/*
 * Handles the purchase confirmation dialog. Yes calls pay with the owner's goodsId and payload, No
 * reports pay code 2 with a cancel message, and other buttons do nothing.
 */
package com.elravik.framework;

import android.content.DialogInterface;

class PayConfirmListener implements DialogInterface.OnClickListener {
	final PayDialogHolder owner;

	PayConfirmListener(PayDialogHolder owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// Yes button clicked
		case DialogInterface.BUTTON_POSITIVE:
			this.owner.debug.pay(owner.goodsId, owner.payload);
			break;

		// No button clicked
		case DialogInterface.BUTTON_NEGATIVE:
			this.owner.debug.payResult(2, "the pay has been canceled");
			break;
		}
	}
}
