/*
 * Delivers a pay result. The IAP plugin's class name gets "8" appended and its dots replaced by
 * slashes. That name goes to com.cocos.play.a.a when getCocosPlayBridge() is non-null; otherwise
 * it goes to Statistics and nativeOnPayResult.
 */
package com.elravik.framework;

final class PayResultTask implements Runnable {
	final int resultCode;
	final String message;
	final InterfaceIAP iap;

	PayResultTask(InterfaceIAP iap, int resultCode, String message) {
		this.iap = iap;
		this.resultCode = resultCode;
		this.message = message;
	}

	@Override
	public final void run() {
		String clsName = iap.getClass().getName() + "8";
		clsName = clsName.replace('.', '/');
		if (PluginWrapper.getCocosPlayBridge() != null) {
			com.cocos.play.a.a(clsName, resultCode, message);
		} else {
			Statistics.onActionResult(iap.getClass().getSimpleName(),
					resultCode, message);
			NativeInvoker.nativeOnPayResult(clsName, resultCode, message);
		}
	}
}
