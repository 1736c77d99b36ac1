/*
 * Reports the outcome of a login attempt as a code and message.
 */
package com.elravik.framework;

public interface ILoginCallback {
	void onSuccessed(int code, String msg);

	void onFailed(int code, String msg);
}
