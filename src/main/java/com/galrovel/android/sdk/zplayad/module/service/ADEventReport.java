package com.galrovel.android.sdk.zplayad.module.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galrovel.android.sdk.zplayad.entity.AdEventEntity;
import com.galrovel.android.sdk.zplayad.util.Logger;
import com.galrovel.android.sdk.zplayad.util.net.AdRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 类名称：ADEventReport<br>
 * 类描述：广告事件上报服务：在后台线程向服务器提交事件，并调用展示/点击的第三方监测地址
 */
public class ADEventReport extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only: binding is not supported.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final AdEventEntity entity = (AdEventEntity) intent.getSerializableExtra("entity");
		// Built on the main thread. post() is a blocking network call, so it runs on the worker
		// thread below.
		final AdRequest request = new AdRequest("https://adserver.example/ad/ssp/1.0/event", this);
		request.put("appKey", entity.appKey);
		request.put("uuid", entity.uuid);
		request.put("requestId", entity.requestId);
		request.put("adId", entity.adId);
		request.put("eventType", entity.eventType);
		request.put("eventCount", entity.eventCount);
		request.put("sspId", entity.sspId);
		request.put("platform", entity.platform);
		request.put("initBackData", entity.initBackData);
		request.put("requestBackData", entity.requestBackData);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Calls post() directly, not setCallback, so no main-thread callback follows.
					request.post();
				} catch (IOException e) {
					Logger.log("ADEventReport", "事件上报失败", e);
				}
				// The trackers are called even when the report to the server failed.
				if (entity.eventType == 0) {
					track(entity.displayTrackerUrl);
				} else if (entity.eventType == 1) {
					track(entity.clickTrackerUrl);
				}
				// stopSelf(startId) stops only if this was the latest start, so overlapping starts
				// keep the service alive until the last one finishes.
				stopSelf(startId);
			}
		}).start();
		// Not restarted if the process is killed, so events still in flight are lost.
		return START_NOT_STICKY;
	}

	/**
	 * 调用第三方监测地址
	 */
	private static void track(String trackerUrl) {
		try {
			// A plain GET with 10 s limits. A null or malformed URL throws MalformedURLException,
			// an IOException, so it is only logged.
			HttpURLConnection connection = (HttpURLConnection) new URL(trackerUrl).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// The response code is read so the request completes. The body is never read.
			Logger.log("ADEventReport", "监测 " + trackerUrl + " -> " + connection.getResponseCode());
			connection.disconnect();
		} catch (IOException e) {
			Logger.log("ADEventReport", "监测失败：" + trackerUrl, e);
		}
	}
}
