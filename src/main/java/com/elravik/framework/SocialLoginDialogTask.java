/*
 * Inflates the login layout by resource name and shows it in a Login/Cancel dialog; both buttons
 * go to a SocialLoginOwner.
 */
package com.elravik.framework;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The social plug-in's sign-in dialog (layout plugin_login); run it on the UI thread.
 */
class SocialLoginDialogTask implements Runnable {
  final SocialDebug debug;
  
  SocialLoginDialogTask(SocialDebug debug) {
    this.debug = debug;
  }
  
  public void run() {
    View view = LayoutInflater.from(this.debug.mContext)
      .inflate(this.debug.getResourceId("plugin_login", "layout"), null);
    // The listener keeps the inflated view so it can read the username and password fields on
    // click.
    SocialLoginOwner listener = new SocialLoginOwner(this, view);
    (new AlertDialog.Builder(this.debug.mContext))
      .setTitle(this.debug.getResourceId("plugin_login_title", "string"))
      .setView(view)
      .setPositiveButton("Login", listener)
      .setNegativeButton("Cancel", listener)
      .create()
      .show();
  }
}
