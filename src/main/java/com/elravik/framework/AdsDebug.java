package com.elravik.framework;

import android.content.Context;
import android.widget.PopupWindow;

import java.util.Hashtable;

/**
 * Debug ads plug-in; the native loader creates it with the activity and calls its public methods.
 * Results go out as AdsResultTask on the GL thread: 0 ads shown, 1 ads dismissed.
 */
public class AdsDebug implements InterfaceAds {
	/**
	 * Static, so every AdsDebug instance shares it.
	 */
	static PopupWindow popupWindow;
	Context mContext;

	public AdsDebug(Context context) {
		this.mContext = context;
	}

	/**
	 * Gives 0 when no resource of that name and type exists.
	 */
	int getResourceId(String name, String type) {
		return this.mContext.getResources().getIdentifier(name, type,
				this.mContext.getPackageName());
	}

	public void showAds(Hashtable<String, String> info) {
		PluginWrapper.runOnMainThread(new ShowAdPopup(this));
		// The result is sent when the popup task is posted, not when it appears, and can reach the
		// GL thread first.
		adsResult(0, "ads shown");
	}

	public void hideAds(Hashtable<String, String> info) {
		PluginWrapper.runOnMainThread(new DismissPopupTask(this));
		adsResult(1, "ads dismissed");
	}

	public void showDialog(String titleKey, String messageKey) {
		PluginWrapper.runOnMainThread(new ResourceAlertRunnable(this, this.mContext, titleKey,
				messageKey));
	}

	void adsResult(int code, String msg) {
		PluginWrapper.runOnGLThread(new AdsResultTask(this, code, msg));
	}
}
