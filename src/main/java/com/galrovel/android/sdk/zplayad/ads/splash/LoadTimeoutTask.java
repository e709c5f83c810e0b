package com.galrovel.android.sdk.zplayad.ads.splash;

import android.webkit.WebView;

/**
 * 检查开屏页面是否加载超时
 * 
 */
final class LoadTimeoutTask implements Runnable {

	private final SplashAD.SplashWebClient client;
	private final WebView view;

	LoadTimeoutTask(SplashAD.SplashWebClient client, WebView view) {
		this.client = client;
		this.view = view;
	}

	@Override
	public final void run() {
		// Only forwards the call. SplashWebClient decides whether the page load has timed out.
		client.onLoadTimeout(view);
	}
}
