package com.galrovel.android.sdk.zplayad.util.track;

import android.content.Context;

import com.galrovel.android.sdk.zplayad.util.report.EventReporter;

/**
 * 类名称：AdTracker<br>
 * 类描述：上报某个广告的统计（如下载完成）
 */
public final class AdTracker {

	private AdTracker() {
	}

	public static void track(Context context, String event, String adId) {
		// Sent as a stat with the key "adId", through the same path as EventReporter.report.
		EventReporter.send(context, "adId", adId, event);
	}
}
