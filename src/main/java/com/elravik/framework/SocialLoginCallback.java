/*
 * Records the social login outcome in the debug object's mLogined flag, which it reaches through
 * owner.owner. It then reports result 5 on success or 6 on failure and forwards the message.
 */
package com.elravik.framework;

class SocialLoginCallback implements ILoginCallback {
  final SocialLoginOwner owner;
  
  SocialLoginCallback(SocialLoginOwner owner) {
    this.owner = owner;
  }
  
  public void onSuccessed(int status, String msg) {
    this.owner.owner.debug.mLogined = true;
    SocialWrapper.onSocialResult(this.owner.owner.debug.mAdapter, 5, msg);
  }
  
  public void onFailed(int status, String msg) {
    this.owner.owner.debug.mLogined = false;
    SocialWrapper.onSocialResult(this.owner.owner.debug.mAdapter, 6, msg);
  }
}
