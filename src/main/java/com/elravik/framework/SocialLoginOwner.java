/*
 * Handles the social sign-in dialog's buttons: Login reads both text fields from the dialog's view
 * and starts the login request, while Cancel reports sign-in failure 6.
 */
package com.elravik.framework;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

class SocialLoginOwner implements DialogInterface.OnClickListener {
  final SocialLoginDialogTask owner;
  
  final View view;
  
  SocialLoginOwner(SocialLoginDialogTask owner, View view) {
    this.owner = owner;
    this.view = view;
  }
  
  /**
   * which is a DialogInterface button constant; any value other than the two handled does nothing.
   */
  public void onClick(DialogInterface dialog, int which) {
    EditText edtUsername, edtPassword;
    switch (which) {
      case DialogInterface.BUTTON_POSITIVE:
        // Found by resource name, so the layout must define the ids txt_username and txt_password.
        edtUsername = this.view.findViewById(this.owner.debug.getResourceId("txt_username", "id"));
        edtPassword = this.view.findViewById(this.owner.debug.getResourceId("txt_password", "id"));
        // An empty field reports sign-in failure 6 and sends no request.
        if (edtUsername.getText().toString().isEmpty() || edtPassword.getText().toString().isEmpty()) {
          SocialWrapper.onSocialResult(this.owner.debug.mAdapter, 6, "username or password is empty");
          return;
        } 
        // The raw field text is sent untrimmed, so a field of spaces counts as filled.
        this.owner.debug.userLogin(edtUsername.getText().toString(), edtPassword.getText().toString(), new SocialLoginCallback(this));
        return;
      case DialogInterface.BUTTON_NEGATIVE:
        SocialWrapper.onSocialResult(this.owner.debug.mAdapter, 6, "the login has been canceled");
        return;
    } 
  }
}
