package com.elravik.framework;

import android.content.DialogInterface;

/**
 * Ok handler with no action. Closing is left to the dialog itself.
 */
class MessageOkListener implements DialogInterface.OnClickListener {
	final ShowIapMessageDialog owner;

	MessageOkListener(ShowIapMessageDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Nothing to do; the dialog closes itself
	}

}
