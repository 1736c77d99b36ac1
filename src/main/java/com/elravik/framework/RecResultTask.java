/*
 * Delivers a REC result. The plugin's class name gets "512" appended and its dots replaced by
 * slashes. That name goes to com.cocos.play.a.g when getCocosPlayBridge() is non-null; otherwise
 * it goes to Statistics and nativeOnRECResult.
 */
package com.elravik.framework;

final class RecResultTask implements Runnable {
	final int resultCode;
	final String message;
	final InterfaceREC rec;

	RecResultTask(InterfaceREC rec, int resultCode, String message) {
		this.rec = rec;
		this.resultCode = resultCode;
		this.message = message;
	}

	@Override
	public final void run() {
		String clsName = rec.getClass().getName() + "512";
		clsName = clsName.replace('.', '/');
		if (PluginWrapper.getCocosPlayBridge() != null) {
			com.cocos.play.a.g(clsName, resultCode, message);
		} else {
			Statistics.onActionResult(rec.getClass().getSimpleName(),
					resultCode, message);
			NativeInvoker.nativeOnRECResult(clsName, resultCode, message);
		}
	}
}
