package com.elravik.framework;

import android.content.DialogInterface;

/**
 * Ok handler that keeps its owner but takes no action on click.
 */
class OkClickListener implements DialogInterface.OnClickListener {
	final ShowUserMessageDialog owner;

	OkClickListener(ShowUserMessageDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Nothing to do; the dialog closes itself
	}

}
