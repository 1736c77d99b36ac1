/*
 * Posted by RECInitScheduler one second later, this task reports result code 0 with an init
 * success message to the adapter.
 */
package com.elravik.framework;

class RECInitNotifier implements Runnable {
  final RECInitScheduler scheduler;
  
  RECInitNotifier(RECInitScheduler scheduler) {
    this.scheduler = scheduler;
  }
  
  public void run() {
    RECWrapper.onRECResult(this.scheduler.debug.mAdapter, 0, "init  success");
  }
}
