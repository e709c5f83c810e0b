package com.galrovel.android.sdk.zplayad.ads.splash;

import android.webkit.WebView;

/**
 * 再次检查开屏页面加载进度
 * 
 */
final class ProgressCheckTask implements Runnable {

	private final SplashAD.SplashWebClient client;
	private final WebView view;
	private final String url;

	ProgressCheckTask(SplashAD.SplashWebClient client, WebView view, String url) {
		this.client = client;
		this.view = view;
		this.url = url;
	}

	@Override
	public final void run() {
		// Calls onPageFinished again with the same view and url, so the load progress is checked
		// again.
		client.onPageFinished(view, url);
	}
}
