package com.elravik.framework;

import com.elravik.Util.SdkHttp;
import com.elravik.Util.SdkUrls;

import java.util.ArrayList;
import java.util.Hashtable;

public class Wrapper {
	// Handed in by the loader: className -> {idPlugin, className}.
	public static Hashtable<String, Hashtable<String, String>> mPluginInfo;
	// Handed in by the loader: the plug-in names that support ad tracking.
	public static ArrayList<String> mSupportForAdTracking;

	/**
	 * Asks the user server which ad tracking SDK to use; AdTrackingListener loads it.
	 */
	public static void getAdTrackingClassName() {
		// The table is sent empty. The reply goes to AdTrackingListener, so this returns before
		// any SDK is chosen.
		SdkHttp.post(SdkUrls.primaryUrl + "ad_tracking", new Hashtable<String, String>(),
				new AdTrackingListener());
	}
}
