/*
 * Handles the exit confirmation dialog. Yes reports action result 12 with "exit" through
 * UserWrapper for the owner's adapter, while No and any other button do nothing.
 */
package com.elravik.framework;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {
	final ExitDialogHost owner;

	ExitDialogListener(ExitDialogHost owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// Yes button clicked
		case DialogInterface.BUTTON_POSITIVE:
			UserWrapper.onActionResult(this.owner.debug.mAdapter, 12, "exit");
			break;

		// No button clicked
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		}
	}
}
