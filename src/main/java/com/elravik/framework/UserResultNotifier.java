/*
 * Delivers a user result to the play bridge when one is present. Otherwise it goes to statistics
 * and then to the native user callback.
 */
package com.elravik.framework;

final class UserResultNotifier implements Runnable {
  final InterfaceUser user;
  
  final int resultCode;
  
  final String resultMessage;
  
  UserResultNotifier(InterfaceUser user, int code, String message) {
    this.user = user;
    this.resultCode = code;
    this.resultMessage = message;
  }
  
  public final void run() {
    String callerClassName = this.user.getClass().getName();
    // The identifier is the user class's full name plus "32", with dots turned into slashes; for
    // example, com.x.Foo becomes com/x/Foo32.
    callerClassName = (callerClassName + "32").replace('.', '/');
    if (PluginWrapper.getCocosPlayBridge() != null) {
      com.cocos.play.a.e(callerClassName, this.resultCode, this.resultMessage);
      // When a bridge is present, the statistics and native calls are skipped.
      return;
    }
    Statistics.onActionResult(this.user.getClass().getSimpleName(), this.resultCode, this.resultMessage);
    NativeInvoker.nativeOnUserResult(callerClassName, this.resultCode, this.resultMessage);
  }
}
