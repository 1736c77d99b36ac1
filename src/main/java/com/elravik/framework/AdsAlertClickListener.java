/*
 * Listener for the Ok button of the resource alert; clicking takes no action beyond the dialog's
 * own closing.
 */
package com.elravik.framework;

import android.content.DialogInterface;

class AdsAlertClickListener implements DialogInterface.OnClickListener {
  final ResourceAlertRunnable owner;
  
  AdsAlertClickListener(ResourceAlertRunnable owner) {
    this.owner = owner;
  }
  
  public void onClick(DialogInterface dialog, int which) {}
}
