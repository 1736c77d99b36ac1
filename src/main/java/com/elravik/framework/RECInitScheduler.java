/*
 * Defers the REC init success report by 1000 ms, using a Handler that new Handler() binds to the
 * calling thread's Looper.
 */
package com.elravik.framework;

import android.os.Handler;

class RECInitScheduler implements Runnable {
  final RECDebug debug;
  
  RECInitScheduler(RECDebug debug) {
    this.debug = debug;
  }
  
  public void run() {
    (new Handler())
      .postDelayed(new RECInitNotifier(this), 1000L);
  }
}
