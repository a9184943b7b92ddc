package com.zalralor.helpers;

public class Keys {
	
	/** The feed key that a K_ string resource holds. */
	public static String get(int resId) {
		// Needs App set; the field names of the feeds live in string resources.
		return App.get().getString(resId);
	}
}
