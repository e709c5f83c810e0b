package com.galrovel.android.sdk.zplayad.ads.intersititial;

import android.webkit.WebView;

/**
 * 检查插屏页面是否加载超时
 */
final class TimeoutCheckTask implements Runnable {
	private final IntersititialAD.AdWebViewClient client;
	private final WebView view;

	TimeoutCheckTask(IntersititialAD.AdWebViewClient client, WebView view) {
		this.client = client;
		this.view = view;
	}

	@Override
	public void run() {
		// Only forwards the call. The client decides whether the load counts as timed out.
		client.checkTimeout(view);
	}
}
