/*
 * Last step of the dialog login. It sets the static UserDebug.mLogined flag, then reports result 2
 * on success or 5 on failure.
 */
package com.elravik.framework;

class UserLoginCallback implements ILoginCallback {
  final LoginDialogClickListener owner;
  
  UserLoginCallback(LoginDialogClickListener owner) {
    this.owner = owner;
  }
  
  public void onSuccessed(int status, String msg) {
    UserDebug.mLogined = true;
    UserWrapper.onActionResult(this.owner.owner.debug.mAdapter, 2, msg);
  }
  
  public void onFailed(int status, String msg) {
    UserDebug.mLogined = false;
    UserWrapper.onActionResult(this.owner.owner.debug.mAdapter, 5, msg);
  }
}
