/*
 * Shows the debug ad as a centred popup sized to the plugin_ui_ad drawable. It first replaces any
 * popup held in the shared AdsDebug.popupWindow, then wires the popup's close button to
 * ClosePopupListener.
 */
package com.elravik.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

class ShowAdPopup implements Runnable {
	final AdsDebug debug;

	ShowAdPopup(AdsDebug debug) {
		this.debug = debug;
	}

	@Override
	public void run() {
		// Dismissing first keeps only one popup on screen, so the static field never loses track
		// of an open window.
		if (AdsDebug.popupWindow != null) {
			AdsDebug.popupWindow.dismiss();
			AdsDebug.popupWindow = null;
		}

		Bitmap bitmap = BitmapFactory.decodeResource(this.debug.mContext
				.getResources(), this.debug.getResourceId("plugin_ui_ad", "drawable"));
		// The bitmap is decoded only to read its size; for example, a 300x250 pixel image gives a
		// 300x250 popup window.
		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();
		

		View popupView = LayoutInflater.from(this.debug.mContext).inflate(
				this.debug.getResourceId("plugin_ads", "layout"), null);
		AdsDebug.popupWindow = new PopupWindow(popupView, imageWidth, imageHeight);

		AdsDebug.popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

		ImageButton imagebuttonClose = popupView
				.findViewById(this.debug.getResourceId("plugin_image_close", "id"));

		imagebuttonClose.setOnClickListener(new ClosePopupListener(this));
	}
}
