/*
 * Logs out only when SocialDebug reports a logged-in user. Otherwise it reports result 8 with "not
 * need logout" and logs the reason.
 */
package com.elravik.framework;

class SocialLogoutTask implements Runnable {
  final SocialDebug debug;
  
  SocialLogoutTask(SocialDebug debug) {
    this.debug = debug;
  }
  
  public void run() {
    if (!this.debug.isLogined()) {
      SocialWrapper.onSocialResult(this.debug.mAdapter, 8, "not need logout");
      SocialDebug.LogD("User not logined!");
      return;
    } 
    this.debug.userLogout();
  }
}
