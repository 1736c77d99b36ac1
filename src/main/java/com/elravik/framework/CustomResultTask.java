/*
 * Reports a custom result with code 80000 and message CUSTOMRESULT_CUSTOMREXTENSION through the
 * owning task's CustomDebug.
 */
package com.elravik.framework;

class CustomResultTask implements Runnable {
	final DelayedCustomTask owner;

	CustomResultTask(DelayedCustomTask owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.debug.CustomResult(80000, "CUSTOMRESULT_CUSTOMREXTENSION");
	}
}
