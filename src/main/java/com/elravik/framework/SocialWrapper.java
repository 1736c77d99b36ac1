/*
 * Delivers a social plug-in result on the GL thread through SocialResultNotifier.
 */
package com.elravik.framework;

public class SocialWrapper {
	public static void onSocialResult(InterfaceSocial social, int code, String msg) {
		PluginWrapper.runOnGLThread(new SocialResultNotifier(social, code, msg));
	}
}
