/*
 * Delivers a push result. The push plugin's class name gets "64" appended and its dots replaced by
 * slashes. That name goes to com.cocos.play.a.b when getCocosPlayBridge() is non-null; otherwise
 * it goes to Statistics and nativeOnPushResult.
 */
package com.elravik.framework;

final class PushResultTask implements Runnable {
	final int resultCode;
	final String message;
	final InterfacePush push;

	PushResultTask(InterfacePush push, int resultCode, String message) {
		this.push = push;
		this.resultCode = resultCode;
		this.message = message;
	}

	@Override
	public final void run() {
		String clsName = push.getClass().getName() + "64";
		clsName = clsName.replace('.', '/');
		if (PluginWrapper.getCocosPlayBridge() != null) {
			com.cocos.play.a.b(clsName, resultCode, message);
		} else {
			Statistics.onActionResult(push.getClass().getSimpleName(),
					resultCode, message);
			NativeInvoker.nativeOnPushResult(clsName, resultCode, message);
		}
	}
}
