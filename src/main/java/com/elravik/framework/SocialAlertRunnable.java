/*
 * Shows a plain alert whose title and message are string resources resolved by name through
 * SocialDebug, with a single Ok button.
 */
package com.elravik.framework;

import android.app.AlertDialog;
import android.content.Context;

class SocialAlertRunnable implements Runnable {
  final SocialDebug debug;
  
  final Context context;
  
  final String titleKey;
  
  final String messageKey;
  
  SocialAlertRunnable(SocialDebug debug, Context context, String titleKey, String messageKey) {
    this.debug = debug;
    this.context = context;
    this.titleKey = titleKey;
    this.messageKey = messageKey;
  }
  
  /**
   * This builds and shows a dialog, so it must run on the UI thread; the keys are names of string
   * resources, not display text.
   */
  public void run() {
    (new AlertDialog.Builder(this.context))
      .setTitle(this.debug.getResourceId(this.titleKey, "string"))
      .setMessage(this.debug.getResourceId(this.messageKey, "string"))
      .setPositiveButton("Ok", new SocialAlertClickListener(this))
      .create()
      .show();
  }
}
