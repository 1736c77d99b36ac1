package com.elravik.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elravik.Util.SdkUrls;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PluginWrapper {
	static Context sContext;
	// Set only when the Cocos Play runtime hands in its bridge; results then go to com.cocos.play.a.
	static Object sCocosPlayBridge;

	/**
	 * Keeps the context and points SdkUrls at the servers named by the string resources
	 * sdk_primary_url and sdk_secondary_url (looked up by name, so the app's R is not needed).
	 */
	public static void init(Context context) {
		// Must run before any plug-in is created, since IAPDebug reads primaryUrl in its
		// constructor.
		sContext = context;
		// getIdentifier gives 0 for a missing name, and getString(0) then throws, so both
		// resources have to exist.
		SdkUrls.primaryUrl = context.getString(context.getResources().getIdentifier(
				"sdk_primary_url", "string", context.getPackageName()));
		SdkUrls.secondaryUrl = context.getString(context.getResources().getIdentifier(
				"sdk_secondary_url", "string", context.getPackageName()));
	}

	public static Object getCocosPlayBridge() {
		return sCocosPlayBridge;
	}

	/**
	 * Runs r on the engine's GL thread when the context is the engine's activity, else at once.
	 */
	public static void runOnGLThread(Runnable r) {
		if (sContext instanceof Cocos2dxActivity) {
			((Cocos2dxActivity) sContext).runOnGLThread(r);
		} else {
			// Outside the engine activity, r runs on the caller's thread, e.g. an HTTP thread.
			r.run();
		}
	}

	public static void runOnMainThread(Runnable r) {
		// Always posts, even from the main thread, so r runs after the caller returns.
		new Handler(Looper.getMainLooper()).post(r);
	}
}
