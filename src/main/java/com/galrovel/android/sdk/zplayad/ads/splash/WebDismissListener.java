package com.galrovel.android.sdk.zplayad.ads.splash;

import android.content.DialogInterface;

/**
 * 自定义DialogInterface.OnDismissListener
 * 
 * 
 */
final class WebDismissListener implements DialogInterface.OnDismissListener {

	private SplashAD.SplashWebClient webClient;

	WebDismissListener(SplashAD.SplashWebClient client) {
		this.webClient = client;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		webClient.owner.browserOpened = false;
	}
}
