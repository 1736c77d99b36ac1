/*
 * Shows a short "success to unlock" toast in the social debug object's context and reports no
 * result.
 */
package com.elravik.framework;

import android.widget.Toast;

class SocialUnlockToast implements Runnable {
  final SocialDebug debug;
  
  SocialUnlockToast(SocialDebug debug) {
    this.debug = debug;
  }
  
  public void run() {
    Toast.makeText(this.debug.mContext, "success to unlock", Toast.LENGTH_SHORT).show();
  }
}
