package com.elravik.Util;

import java.util.ArrayList;
import java.util.Hashtable;

public class SdkUtils {
	/**
	 * Replaces the host[:port] of url with domain: ("http://a:1/user/", "b:2") gives
	 * "http://b:2/user/".
	 */
	public static String replaceDomain(String url, String domain) {
		// Without "://" indexOf gives -1 and start becomes 2: ("a/b", "c") gives "a/c".
		int start = url.indexOf("://") + 3;
		int end = url.indexOf('/', start);
		if (end < 0) {
			end = url.length();
		}
		return url.substring(0, start) + domain + url.substring(end);
	}

	/**
	 * The className of the first plugin named in support that pluginInfo holds, or null when
	 * there is none.
	 */
	public static String findAdTrackingClassName(ArrayList<String> support,
			Hashtable<String, Hashtable<String, String>> pluginInfo) {
		// The order of support decides which plugin wins when several are present.
		for (String name : support) {
			Hashtable<String, String> item = pluginInfo.get(name);
			if (item != null) {
				return item.get("className");
			}
		}
		return null;
	}
}
