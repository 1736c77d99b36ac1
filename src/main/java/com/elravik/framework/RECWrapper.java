/*
 * Delivers a REC plug-in result on the GL thread through RecResultTask.
 */
package com.elravik.framework;

public class RECWrapper {
	public static void onRECResult(InterfaceREC rec, int code, String msg) {
		PluginWrapper.runOnGLThread(new RecResultTask(rec, code, msg));
	}
}
