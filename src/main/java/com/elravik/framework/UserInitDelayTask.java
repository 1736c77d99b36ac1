/*
 * Schedules UserInitCompleteTask one second later unless init has already finished. The Handler
 * binds to the running thread's Looper.
 */
package com.elravik.framework;

import android.os.Handler;

class UserInitDelayTask implements Runnable {
  final UserDebug debug;
  
  UserInitDelayTask(UserDebug debug) {
    this.debug = debug;
  }
  
  public void run() {
    if (this.debug.isInited) {
      return;
    }
    (new Handler())
      .postDelayed(new UserInitCompleteTask(this), 1000L);
  }
}
