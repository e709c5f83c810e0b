package com.galrovel.android.sdk.zplayad.ads.splash;

import com.galrovel.android.sdk.zplayad.util.Logger;

/**
 * 开屏倒计时之类
 * 
 */
final class CountdownTask implements Runnable {

	final SplashAD.SplashWebClient splashWebClient;

	CountdownTask(SplashAD.SplashWebClient client) {
		this.splashWebClient = client;
	}

	@Override
	public final void run() {
		int seconds = 5;
		if (splashWebClient.owner.countdown > 0) {
			seconds = this.splashWebClient.owner.countdown;
		}

		while (seconds > 0 && !splashWebClient.owner.destroyed) {
			if (!splashWebClient.owner.browserOpened) {
				seconds--;
				Logger.log("SplashAD", "开屏倒计时" + seconds);
			}
			splashWebClient.owner.handler.post(new CountdownTick(this, seconds));
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		splashWebClient.owner.handler.post(new CloseTask(this));
	}

}
