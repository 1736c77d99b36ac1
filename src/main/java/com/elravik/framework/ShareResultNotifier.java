/*
 * Delivers a share result to the play bridge when one is present. Otherwise it goes to statistics
 * and then to the native share callback.
 */
package com.elravik.framework;

final class ShareResultNotifier implements Runnable {
  final InterfaceShare share;
  
  final int resultCode;
  
  final String resultMessage;
  
  ShareResultNotifier(InterfaceShare share, int code, String message) {
    this.share = share;
    this.resultCode = code;
    this.resultMessage = message;
  }
  
  public final void run() {
    String callerClassName = this.share.getClass().getName();
    // The identifier is the share class's full name plus "2", with dots turned into slashes; for
    // example, com.x.Foo becomes com/x/Foo2.
    callerClassName = (callerClassName + "2").replace('.', '/');
    if (PluginWrapper.getCocosPlayBridge() != null) {
      com.cocos.play.a.c(callerClassName, this.resultCode, this.resultMessage);
      // When a bridge is present, the statistics and native calls are skipped.
      return;
    }
    Statistics.onActionResult(this.share.getClass().getSimpleName(), this.resultCode, this.resultMessage);
    NativeInvoker.nativeOnShareResult(callerClassName, this.resultCode, this.resultMessage);
  }
}
