/*
 * Asks SocialDebug to show its dialog, passing plugin_rank for both arguments.
 */
package com.elravik.framework;

class SocialRankDialogTask implements Runnable {
  final SocialDebug debug;
  
  SocialRankDialogTask(SocialDebug debug) {
    this.debug = debug;
  }
  
  public void run() {
    this.debug.showDialog("plugin_rank", "plugin_rank");
  }
}
