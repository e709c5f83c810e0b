package com.galrovel.android.sdk.zplayad.ads.splash;

import com.galrovel.android.sdk.zplayad.util.net.RequestCallback;

/**
 * sdk初始化完成后加载开屏
 * 
 */
final class SplashInitCallback implements RequestCallback {

	private final SplashAD splashAD;

	SplashInitCallback(SplashAD splash) {
		this.splashAD = splash;
	}

	@Override
	public void onResponse(String response, String stat) {
		if (response == null) {
			// A failed init ends the splash with the init's failure reason.
			splashAD.listenerProxy.onSplashFailed(stat);
		} else {
			splashAD.loadAd();
		}
	}
}
