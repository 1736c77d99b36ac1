package com.elravik.framework;

import android.content.Context;

/**
 * Debug custom plug-in; reports 80000 one second after the loader creates it.
 */
public class CustomDebug implements InterfaceCustom {
	public CustomDebug(Context context) {
		// Posted, so the delay starts on the main thread after the constructor has returned.
		PluginWrapper.runOnMainThread(new DelayedCustomTask(this));
	}

	void CustomResult(int code, String msg) {
		PluginWrapper.runOnGLThread(new CustomCallbackTask(this, code, msg));
	}
}
