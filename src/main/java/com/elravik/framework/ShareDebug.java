package com.elravik.framework;

import android.content.Context;

import java.util.Hashtable;

/**
 * Debug share plug-in; the native loader creates it with the activity and calls share.
 */
public class ShareDebug implements InterfaceShare {
  Context mContext;
  
  public ShareDebug(Context context) {
    this.mContext = context;
  }
  
  /** Shows "success to share" and reports 0 with info's SharedText. */
  public void share(Hashtable<String, String> info) {
    // The toast and the result both come from the posted task, so share returns before either.
    PluginWrapper.runOnMainThread(new ShareSuccessToast(this, info));
  }
  
  /**
   * Goes to the GL thread, or runs at once outside the engine activity.
   */
  void shareResult(int code, String msg) {
    PluginWrapper.runOnGLThread(new ShareResultNotifier(this, code, msg));
  }
}
