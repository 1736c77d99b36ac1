/*
 * Closes the ad popup when its close button is tapped, dismissing the shared AdsDebug.popupWindow
 * and clearing it so a later show starts fresh.
 */
package com.elravik.framework;

import android.view.View;

class ClosePopupListener implements View.OnClickListener {
	final ShowAdPopup owner;

	ClosePopupListener(ShowAdPopup owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if (AdsDebug.popupWindow != null) {
			AdsDebug.popupWindow.dismiss();
			AdsDebug.popupWindow = null;
		}
	}
}
