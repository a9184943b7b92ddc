/*
 * Reads booleans from the default shared preferences; a key never written reads as false.
 */
package com.zalralor.helpers;

import android.preference.PreferenceManager;

/** Reads the app's preferences. */
public class PrefManager {
	
	public boolean getBoolean(String key) {
		return PreferenceManager.getDefaultSharedPreferences(App.get()).getBoolean(key, false);
	}
}
