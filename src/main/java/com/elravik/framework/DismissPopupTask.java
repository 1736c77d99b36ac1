/*
 * Dismisses and clears the shared AdsDebug.popupWindow if one is showing, and does nothing when
 * none is open.
 */
package com.elravik.framework;

class DismissPopupTask implements Runnable {
	final AdsDebug debug;

	DismissPopupTask(AdsDebug debug) {
		this.debug = debug;
	}

	@Override
	public void run() {
		if (AdsDebug.popupWindow != null) {
			AdsDebug.popupWindow.dismiss();
			AdsDebug.popupWindow = null;
		}
	}
}
