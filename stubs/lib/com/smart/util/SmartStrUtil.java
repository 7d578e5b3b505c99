// Stand-in written from the app's callers: only the members the app uses.
package com.smart.util;

public class SmartStrUtil {

	/**
	 * True for null and for a string that is empty once trimmed.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}
}
