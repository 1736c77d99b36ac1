/*
 * Handles the buttons of a username and password login dialog. The positive button checks both
 * fields and starts a login. The negative button reports a cancel result, and any other button is
 * ignored.
 */
package com.elravik.framework;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

class LoginDialogClickListener implements DialogInterface.OnClickListener {
  final SocialLoginOwnerDialog owner;
  
  final View view;
  
  LoginDialogClickListener(SocialLoginOwnerDialog owner, View view) {
    this.owner = owner;
    this.view = view;
  }
  
  public void onClick(DialogInterface dialog, int which) {
    EditText edtUsername, edtPassword;
    switch (which) {
      case DialogInterface.BUTTON_POSITIVE:
        // Both fields are found in the dialog's view through ids that are resolved by name at
        // runtime.
        edtUsername = this.view.findViewById(this.owner.debug.getResourceId("txt_username", "id"));
        edtPassword = this.view.findViewById(this.owner.debug.getResourceId("txt_password", "id"));
        // If either field is empty, the handler stops here with result 5 and makes no login call.
        if (edtUsername.getText().toString().isEmpty() || edtPassword.getText().toString().isEmpty()) {
          UserWrapper.onActionResult(this.owner.debug.mAdapter, 5, "username or password is empty");
          return;
        } 
        // The login outcome arrives later through UserLoginCallback, which reports 2 on success or
        // 5 on failure.
        this.owner.debug.userLogin(edtUsername.getText().toString(), edtPassword.getText().toString(), new UserLoginCallback(this));
        return;
      case DialogInterface.BUTTON_NEGATIVE:
        UserWrapper.onActionResult(this.owner.debug.mAdapter, 6, "the login has been canceled");
        return;
    } 
  }
}
