package com.zalralor.helpers;

public class Utils {
	
	public static boolean isEmpty(String s) {
		// Whitespace counts as content: " " is not empty.
		return s == null || s.length() == 0;
	}
	
	/**
	 * A section's screen lives in the sub-package named as the section in lower case:
	 * "RecentActivity" gives "recentactivity.RecentActivity".
	 */
	public static String prependSubPkgName(String sectionName) {
		// Lower-cases with the device's default locale.
		return Strings.build(new String[] {sectionName.toLowerCase(), ".", sectionName});
	}
}
