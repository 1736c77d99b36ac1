package com.elravik.Util;

/**
 * Reply of one SdkHttp request, called on the request's background thread.
 */
public interface SdkHttpListener {
	/**
	 * Gets the whole body of a 200 reply.
	 */
	void onResponse(String response);

	/**
	 * No detail of the failure is passed.
	 */
	void onError();
}
