package com.galrovel.android.sdk.zplayad.ads.intersititial;

import android.webkit.WebView;

/**
 * 再次检查插屏页面加载进度
 */
final class ProgressRecheckTask implements Runnable {
	private final IntersititialAD.AdWebViewClient client;
	private final WebView view;
	private final String url;

	ProgressRecheckTask(IntersititialAD.AdWebViewClient client, WebView view, String url) {
		this.client = client;
		this.view = view;
		this.url = url;
	}

	@Override
	public void run() {
		// Calls onPageFinished again with the same view and url, so the client's progress check
		// runs again when this task runs.
		client.onPageFinished(view, url);
	}
}
