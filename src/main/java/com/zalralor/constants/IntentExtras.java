package com.zalralor.constants;

public class IntentExtras {
	
	/** The key under which an intent carries the extra of that name. */
	public static String get(String name) {
		// "guid" gives "com.zalralor.adele.extra.guid".
		return "com.zalralor.adele.extra." + name;
	}
}
