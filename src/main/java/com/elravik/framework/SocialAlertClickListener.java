/*
 * Listener for the Ok button of the social alert; clicking takes no action beyond the dialog's own
 * closing.
 */
package com.elravik.framework;

import android.content.DialogInterface;

class SocialAlertClickListener implements DialogInterface.OnClickListener {
  final SocialAlertRunnable owner;
  
  SocialAlertClickListener(SocialAlertRunnable owner) {
    this.owner = owner;
  }
  
  public void onClick(DialogInterface dialog, int which) {}
}
