package com.zalralor.helpers;

public class UrlUtils {
	
	/** An in-app link, "moro://Controller?guid=…". */
	public static boolean isMoroUrl(String url) {
		// Case-sensitive; a null url throws NullPointerException.
		return url.startsWith("moro://");
	}
}
