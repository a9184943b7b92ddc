/*
 * Holds one process-wide context for helpers to read; it stays null until set is called.
 */
package com.zalralor.helpers;

import android.content.Context;

public class App {
	
	private static Context context;
	
	public static Context get() {
		return context;
	}
	
	public static void set(Context appContext) {
		context = appContext;
	}
}
