/*
 * Shows an alert with a single Ok button on UserDebug.mContext. The title and message are the
 * string resources named by titleKey and messageKey, looked up through getResourceId.
 */
package com.elravik.framework;

import android.app.AlertDialog;

class ShowUserMessageDialog implements Runnable {
	final UserDebug debug;
	final String titleKey;
	final String messageKey;

	ShowUserMessageDialog(UserDebug debug, String titleKey, String messageKey) {
		this.debug = debug;
		this.titleKey = titleKey;
		this.messageKey = messageKey;
	}

	@Override
	public void run() {
		new AlertDialog.Builder(UserDebug.mContext).setTitle(this.debug
				.getResourceId(titleKey, "string"))
				.setMessage(this.debug.getResourceId(messageKey, "string"))
				.setPositiveButton("Ok", new OkClickListener(this)).create().show();
	}
}
