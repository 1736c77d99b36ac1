/*
 * Builds and shows the user plug-in's Yes/No exit dialog, with its title and message looked up by
 * resource name.
 */
package com.elravik.framework;

import android.app.AlertDialog;

/**
 * The user plug-in's exit dialog; run it on the UI thread.
 */
class ExitDialogHost implements Runnable {
  final UserDebug debug;
  
  ExitDialogHost(UserDebug debug) {
    this.debug = debug;
  }
  
  public void run() {
    // The same listener instance is given to both buttons.
    ExitDialogListener listener = new ExitDialogListener(this);
    (new AlertDialog.Builder(UserDebug.mContext))
      .setTitle(this.debug.getResourceId("plugin_exit_title", "string"))
      .setMessage(this.debug.getResourceId("plugin_exit_message", "string"))
      .setPositiveButton("Yes", listener)
      .setNegativeButton("No", listener)
      .create()
      .show();
  }
}
