/*
 * Inflates plugin_login by resource name and shows it in a Login/Cancel dialog for the user
 * plug-in; both buttons go to a LoginDialogClickListener that holds the view.
 */
package com.elravik.framework;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The user plug-in's login dialog (layout plugin_login); run it on the UI thread.
 */
class SocialLoginOwnerDialog implements Runnable {
  final UserDebug debug;
  
  SocialLoginOwnerDialog(UserDebug debug) {
    this.debug = debug;
  }
  
  public void run() {
    // Uses UserDebug's static context, which comes from the last UserDebug constructed.
    View view = LayoutInflater.from(UserDebug.mContext)
      .inflate(this.debug.getResourceId("plugin_login", "layout"), null);
    LoginDialogClickListener listener = new LoginDialogClickListener(this, view);
    (new AlertDialog.Builder(UserDebug.mContext))
      .setTitle(this.debug.getResourceId("plugin_login_title", "string"))
      .setView(view)
      .setPositiveButton("Login", listener)
      .setNegativeButton("Cancel", listener)
      .create()
      .show();
  }
}
