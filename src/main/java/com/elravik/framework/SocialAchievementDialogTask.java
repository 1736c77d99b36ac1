/*
 * Asks SocialDebug to show its dialog, passing plugin_achievement for both arguments.
 */
package com.elravik.framework;

class SocialAchievementDialogTask implements Runnable {
  final SocialDebug debug;
  
  SocialAchievementDialogTask(SocialDebug debug) {
    this.debug = debug;
  }
  
  public void run() {
    this.debug.showDialog("plugin_achievement", "plugin_achievement");
  }
}
