/*
 * Sets isInited before reporting result 0, so any later run of UserInitDelayTask returns at once.
 */
package com.elravik.framework;

class UserInitCompleteTask implements Runnable {
  final UserInitDelayTask owner;
  
  UserInitCompleteTask(UserInitDelayTask owner) {
    this.owner = owner;
  }
  
  public void run() {
    this.owner.debug.isInited = true;
    UserWrapper.onActionResult(this.owner.debug.mAdapter, 0, "init success");
  }
}
