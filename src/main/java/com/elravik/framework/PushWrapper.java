package com.elravik.framework;

/**
 * Result entry for a push plug-in, which the loader hands in.
 */
public class PushWrapper {
	/**
	 * Delivered on the GL thread, or at once outside the engine activity.
	 */
	public static void onPushResult(InterfacePush push, int code, String msg) {
		PluginWrapper.runOnGLThread(new PushResultTask(push, code, msg));
	}
}
