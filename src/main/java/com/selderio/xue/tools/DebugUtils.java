/*
 * Writes an info-level message to the Android log under the given tag.
 */
package com.selderio.xue.tools;

import android.util.Log;

public class DebugUtils {
	public static void printInfo(String tag, String msg) {
		Log.i(tag, msg);
	}
}
