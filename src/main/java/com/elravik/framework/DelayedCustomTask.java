/*
 * Schedules CustomResultTask one second later; the no-argument Handler binds to the looper of
 * whichever thread runs this task.
 */
package com.elravik.framework;

import android.os.Handler;

class DelayedCustomTask implements Runnable {
	final CustomDebug debug;

	DelayedCustomTask(CustomDebug debug) {
		this.debug = debug;
	}

	@Override
	public void run() {
		new Handler().postDelayed(new CustomResultTask(this), 1000);
	}
}
