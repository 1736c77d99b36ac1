/*
 * Delivers a social result to the play bridge when one is present. Otherwise it goes to statistics
 * and then to the native social callback.
 */
package com.elravik.framework;

final class SocialResultNotifier implements Runnable {
  final InterfaceSocial social;
  
  final int resultCode;
  
  final String resultMessage;
  
  SocialResultNotifier(InterfaceSocial social, int code, String message) {
    this.social = social;
    this.resultCode = code;
    this.resultMessage = message;
  }
  
  public final void run() {
    String callerClassName = this.social.getClass().getName();
    // The identifier is the social class's full name plus "4", with dots turned into slashes; for
    // example, com.x.Foo becomes com/x/Foo4.
    callerClassName = (callerClassName + "4").replace('.', '/');
    if (PluginWrapper.getCocosPlayBridge() != null) {
      com.cocos.play.a.d(callerClassName, this.resultCode, this.resultMessage);
      // When a bridge is present, the statistics and native calls are skipped.
      return;
    }
    Statistics.onActionResult(this.social.getClass().getSimpleName(), this.resultCode, this.resultMessage);
    NativeInvoker.nativeOnSocialResult(callerClassName, this.resultCode, this.resultMessage);
  }
}
