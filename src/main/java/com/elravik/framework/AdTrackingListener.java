/*
 * Chooses which ad-tracking plugin to load from a server reply. On a transport error, or on any
 * exception while reading the reply, it falls back to SdkUtils.findAdTrackingClassName over
 * Wrapper's shared plugin tables. A parsed reply must have status "0" and an idSDK that matches
 * some entry's "idPlugin" in Wrapper.mPluginInfo. When either check fails, only an error is logged
 * and no plugin is loaded.
 */
package com.elravik.framework;

import com.elravik.Util.SdkHttpListener;
import com.elravik.Util.SdkUtils;

import java.util.Hashtable;

import org.json.JSONObject;

final class AdTrackingListener implements SdkHttpListener {
	@Override
	public final void onError() {
		PluginHelper.logD("getAdTrackingClassName", "onError");
		String clsName = SdkUtils.findAdTrackingClassName(
				Wrapper.mSupportForAdTracking, Wrapper.mPluginInfo);
		NativeInvoker.loadAdTrackingPlugin(clsName);
	}

	@Override
	public final void onResponse(String response) {
		String clsName;
		try {
			PluginHelper.logD("getAdTrackingClassName", response);
			JSONObject objJson = new JSONObject(response);
			String status = (String) objJson.opt("status");
			if ((status == null) || (!status.equals("0"))) {
				PluginHelper
						.logE("getAdTrackingClassName",
								"please go to Enterprise Manage System to set up ad tracking sdk");
				return;
			}
			String idPlugin = (String) objJson.opt("idSDK");
			if ((idPlugin != null) && (!idPlugin.equals(""))) {
				for (String className : Wrapper.mPluginInfo.keySet()) {
					Hashtable<String, String> pluginInfoItem = Wrapper.mPluginInfo
							.get(className);
					String pid = pluginInfoItem.get("idPlugin");
					// An entry without "idPlugin" makes pid null and throws here, and the catch
					// below turns that into the fallback lookup.
					if (pid.equals(idPlugin)) {
						clsName = pluginInfoItem.get("className");
						NativeInvoker.loadAdTrackingPlugin(clsName);
						return;
					}
				}
			}
			PluginHelper
					.logE("getAdTrackingClassName",
							"please go to Enterprise Manage System to set up ad tracking sdk correctly");
			return;
		} catch (Exception e) {
			PluginHelper.logE("getAdTrackingClassName", e.toString());
			clsName = SdkUtils.findAdTrackingClassName(
					Wrapper.mSupportForAdTracking, Wrapper.mPluginInfo);
			NativeInvoker.loadAdTrackingPlugin(clsName);
		}
	} 
}
