/*
 * Reports pay init once: the first run sets isInited and sends code 5 "init success", and later
 * runs return silently.
 */
package com.elravik.framework;

class InitPayTask implements Runnable {
	final IAPDebug debug;

	InitPayTask(IAPDebug debug) {
		this.debug = debug;
	}

	@Override
	public void run() {
		if (this.debug.isInited) {
			return;
		}
		this.debug.isInited = true;

		this.debug.payResult(5, "init success");
	}
}
