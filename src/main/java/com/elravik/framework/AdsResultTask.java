/*
 * Delivers an ads result. When PluginWrapper.getCocosPlayBridge() is non-null the result goes to
 * com.cocos.play.a.f; otherwise it goes to Statistics and then to nativeOnAdsResult.
 */
package com.elravik.framework;

final class AdsResultTask implements Runnable {
	final int resultCode;
	final String message;
	final InterfaceAds ads;

	AdsResultTask(InterfaceAds ads, int resultCode, String message) {
		this.ads = ads;
		this.resultCode = resultCode;
		this.message = message;
	}

	@Override
	public final void run() {
		String clsName = ads.getClass().getName() + "16";
		// For example, "x.y.Ads" plus "16" becomes "x/y/Ads16".
		clsName = clsName.replace('.', '/');
		if (PluginWrapper.getCocosPlayBridge() != null) {
			com.cocos.play.a.f(clsName, resultCode, message);
		} else {
			Statistics.onActionResult(ads.getClass().getSimpleName(),
					resultCode, message);
			NativeInvoker.nativeOnAdsResult(clsName, resultCode, message);
		}
	}
}
