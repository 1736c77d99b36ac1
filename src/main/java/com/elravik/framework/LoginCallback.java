/*
 * Feeds the pay-time login result back into payment: failure clears login state and reports pay
 * code 1, while success sets login state and starts payment.
 */
package com.elravik.framework;

class LoginCallback implements ILoginCallback {
	final LoginDialogListener owner;

	LoginCallback(LoginDialogListener owner) {
		this.owner = owner;
	}

	@Override
	public void onFailed(int ret, String msg) {
		UserDebug.setLoginState(false);
		this.owner.debug.payResult(1, msg);
	}

	@Override
	public void onSuccessed(int ret, String msg) {
		UserDebug.setLoginState(true);
		this.owner.debug.startPay();
	}

}
