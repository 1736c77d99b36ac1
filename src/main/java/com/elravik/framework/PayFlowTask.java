/*
 * Checks payment preconditions in order: no network gives code 3, and missing goods info gives
 * code 1. A logged-out user goes to payLogin; otherwise startPay runs.
 */
package com.elravik.framework;

class PayFlowTask implements Runnable {
	final IAPDebug debug;

	PayFlowTask(IAPDebug debug) {
		this.debug = debug;
	}

	@Override
	public void run() {
		if (!this.debug.networkReachable()) {
			this.debug.payResult(3, "Network error!");
			return;
		}
		if (this.debug.mGoodsInfo == null) {
			this.debug.payResult(1, "info is null");
			return;
		}
		if (!this.debug.isLogined()) {
			this.debug.payLogin();
			return;
		}
		this.debug.startPay();
	}

}
