/*
 * Reads the login dialog's inputs and starts the pay-time login. Yes with both fields filled calls
 * userLogin with a LoginCallback that resumes payment, and an empty field reports pay code 1. No
 * clears the login state and reports pay code 2.
 */
package com.elravik.framework;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

class LoginDialogListener implements DialogInterface.OnClickListener {
	final IAPDebug debug;
	final View view;

	LoginDialogListener(IAPDebug debug, View view) {
		this.debug = debug;
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// Yes button clicked
		case DialogInterface.BUTTON_POSITIVE:
			// The fields are looked up by resource name at click time, inside the dialog view
			// given to the constructor.
			EditText userName = this.view.findViewById(this.debug
					.getResourceId("txt_username", "id"));
			EditText password = this.view.findViewById(this.debug
					.getResourceId("txt_password", "id"));
			if (userName.getText().toString().isEmpty()
					|| password.getText().toString().isEmpty()) {
				this.debug.payResult(1, "username or password is empty");
			} else {
				this.debug.userLogin(userName.getText().toString(), password
						.getText().toString(), new LoginCallback(this));
			}
			break;

		// No button clicked
		case DialogInterface.BUTTON_NEGATIVE:
			UserDebug.setLoginState(false);
			this.debug.payResult(2, "");
			break;
		}
	}
}
