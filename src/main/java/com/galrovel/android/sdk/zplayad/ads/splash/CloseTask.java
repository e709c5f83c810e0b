package com.galrovel.android.sdk.zplayad.ads.splash;

/**
 * 关闭开屏广告
 * 
 * 
 */
final class CloseTask implements Runnable {

	private CountdownTask countdown;

	CloseTask(CountdownTask task) {
		this.countdown = task;
	}

	@Override
	public final void run() {
		if (!countdown.splashWebClient.owner.destroyed && countdown.splashWebClient.owner.activity != null) {
			countdown.splashWebClient.owner.closeSplash();
		}
	}
}
