package com.galrovel.android.sdk.zplayad.util;

import android.util.Log;

/**
 * 类名称：Logger<br>
 * 类描述：日志输出
 */
public final class Logger {

	private Logger() {
	}

	public static void log(String tag, String msg) {
		// Debug level.
		Log.d(tag, msg);
	}

	public static void log(String tag, String msg, Throwable tr) {
		// Error level, with the stack trace.
		Log.e(tag, msg, tr);
	}
}
