/*
 * Static pass-through to android.util.Log at debug, info and warning levels, with tag and message
 * unchanged.
 */
package com.calvodor.sdkbase;

import android.util.Log;

/**
 * SDK日志输出
 */
public final class RKCloudLog {

	private RKCloudLog() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
