/*
 * Logs out only when UserDebug reports a logged-in user. Otherwise it reports result 8 with "not
 * need logout" and logs the reason.
 */
package com.elravik.framework;

class UserLogoutTask implements Runnable {
  final UserDebug debug;
  
  UserLogoutTask(UserDebug debug) {
    this.debug = debug;
  }
  
  public void run() {
    if (!this.debug.isLogined()) {
      UserWrapper.onActionResult(this.debug.mAdapter, 8, "not need logout");
      UserDebug.LogD("User not logined!");
      return;
    } 
    this.debug.userLogout();
  }
}
