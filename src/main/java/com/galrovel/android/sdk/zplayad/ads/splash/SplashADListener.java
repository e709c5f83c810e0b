package com.galrovel.android.sdk.zplayad.ads.splash;

/**
 * 开屏广告事件监听，由应用实现
 * 
 */
public interface SplashADListener {

	void onSplashShow();

	void onSplashClick();

	void onSplashClose();

	/**
	 * msg is the request's stat or a JSON parse-failure text.
	 */
	void onSplashFailed(String msg);
}
