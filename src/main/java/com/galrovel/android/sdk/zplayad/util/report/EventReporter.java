package com.galrovel.android.sdk.zplayad.util.report;

import android.content.Context;

import com.galrovel.android.sdk.zplayad.util.Logger;
import com.galrovel.android.sdk.zplayad.util.net.AdRequest;
import com.galrovel.android.sdk.zplayad.util.net.RequestCallback;
import com.galrovel.android.sdk.zplayad.util.storage.LocationInfo;

/**
 * 类名称：EventReporter<br>
 * 类描述：向服务器上报统计（展示、点击等）
 */
public final class EventReporter {

	private EventReporter() {
	}

	/**
	 * 上报一条统计
	 * 
	 * @param context
	 *            上下文
	 * @param event
	 *            事件名称，如show、click
	 * @param adKind
	 *            广告种类，如Interstitial、Initial
	 */
	public static void report(Context context, String event, String adKind) {
		// Same as send, with the key "adKind".
		send(context, "adKind", adKind, event);
	}

	/**
	 * 向统计地址提交一条统计
	 */
	public static void send(Context context, String key, String value, String event) {
		AdRequest request = new AdRequest("https://adserver.example/ad/ssp/1.0/stat", context);
		// These are null before init has stored them, so they go out as JSON null.
		request.put("appKey", LocationInfo.getStoredValue(context, "appKey"));
		request.put("uuid", LocationInfo.getStoredValue(context, "uuid"));
		request.put("event", event);
		// The variable key lets AdTracker send "adId" instead of "adKind".
		request.put(key, value);
		request.setCallback(new RequestCallback() {
			@Override
			public void onResponse(String response, String stat) {
				// The result is only logged. A failed stat is not retried.
				Logger.log("EventReporter", "统计上报：" + stat);
			}
		});
	}
}
