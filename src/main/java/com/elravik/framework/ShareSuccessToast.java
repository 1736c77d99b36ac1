/*
 * Shows a short success toast, then reports share result 0 with the SharedText parameter; if that
 * key is missing, Hashtable.get passes null.
 */
package com.elravik.framework;

import android.widget.Toast;

import java.util.Hashtable;

class ShareSuccessToast implements Runnable {
  final ShareDebug debug;
  
  final Hashtable<String, String> params;
  
  ShareSuccessToast(ShareDebug debug, Hashtable<String, String> params) {
    this.debug = debug;
    this.params = params;
  }
  
  public void run() {
    Toast.makeText(this.debug.mContext, "success to share", Toast.LENGTH_SHORT).show();
    this.debug.shareResult(0, this.params.get("SharedText"));
  }
}
