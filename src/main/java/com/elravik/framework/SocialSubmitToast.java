/*
 * Shows a short "success to submit" toast in the social debug object's context and reports no
 * result.
 */
package com.elravik.framework;

import android.widget.Toast;

class SocialSubmitToast implements Runnable {
  final SocialDebug debug;
  
  SocialSubmitToast(SocialDebug debug) {
    this.debug = debug;
  }
  
  public void run() {
    Toast.makeText(this.debug.mContext, "success to submit", Toast.LENGTH_SHORT).show();
  }
}
