package com.elravik.framework;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Same alert as ShowUserMessageDialog, but with an explicit Context. titleKey and messageKey are
 * string resource names resolved via getResourceId.
 */
class ShowIapMessageDialog implements Runnable {
	final IAPDebug debug;
	final Context context;

	final String titleKey;
	final String messageKey;

	ShowIapMessageDialog(IAPDebug debug, Context context, String titleKey, String messageKey) {
		this.debug = debug;
		this.context = context;
		this.titleKey = titleKey;
		this.messageKey = messageKey;
	}

	@Override
	public void run() {
		new AlertDialog.Builder(context).setTitle(
				this.debug.getResourceId(titleKey, "string"))
				.setMessage(this.debug.getResourceId(messageKey, "string"))
				.setPositiveButton("Ok", new MessageOkListener(this)).create().show();
	}

}
