package com.elravik.framework;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Same alert as ShowUserMessageDialog, but with an explicit Context. t and m are string resource
 * names resolved via getResourceId.
 */
class ShowIapMessageDialog implements Runnable {
	final IAPDebug debug;
	final Context context;

	final String titleKey;
	final String messageKey;

	ShowIapMessageDialog(IAPDebug debug, Context c, String t, String m) {
		this.debug = debug;
		this.context = c;
		this.titleKey = t;
		this.messageKey = m;
	}

	@Override
	public void run() {
		new AlertDialog.Builder(context).setTitle(
				this.debug.getResourceId(titleKey, "string"))
				.setMessage(this.debug.getResourceId(messageKey, "string"))
				.setPositiveButton("Ok", new MessageOkListener(this)).create().show();
	}

}
