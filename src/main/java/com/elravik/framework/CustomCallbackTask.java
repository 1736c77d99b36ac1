/*
 * Delivers a custom-plugin result. The plugin's class name gets "256" appended and its dots
 * replaced by slashes. That name goes to com.cocos.play.a.h when getCocosPlayBridge() is non-null;
 * otherwise it goes to Statistics and nativeOnCustomResult.
 */
package com.elravik.framework;

final class CustomCallbackTask implements Runnable {
	final int resultCode;
	final String message;
	final InterfaceCustom custom;

	CustomCallbackTask(InterfaceCustom custom, int resultCode, String message) {
		this.custom = custom;
		this.resultCode = resultCode;
		this.message = message;
	}

	@Override
	public final void run() {
		String clsName = custom.getClass().getName() + "256";
		clsName = clsName.replace('.', '/');
		if (PluginWrapper.getCocosPlayBridge() != null) {
			com.cocos.play.a.h(clsName, resultCode, message);
		} else {
			Statistics.onActionResult(custom.getClass().getSimpleName(),
					resultCode, message);
			NativeInvoker.nativeOnCustomResult(clsName, resultCode, message);
		}
	}
}
