package com.elravik.Util;

/**
 * Base URLs of the SDK servers, each ending in '/'. Set from the app's setting by
 * PluginWrapper.init; EEDomainListener rewrites their host.
 */
public class SdkUrls {
	/** User server: login, logout, access token, ad tracking id, enterprise domain. */
	public static String primaryUrl;
	/** Pay server: order, payment. */
	public static String secondaryUrl;
}
