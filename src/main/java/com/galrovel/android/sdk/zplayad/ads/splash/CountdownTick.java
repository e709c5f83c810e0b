package com.galrovel.android.sdk.zplayad.ads.splash;

/**
 * 设置当前秒数的任务
 * 
 * 
 */
final class CountdownTick implements Runnable {

	final private int seconds;
	private CountdownTask countdown;

	CountdownTick(CountdownTask task, int left) {
		this.countdown = task;
		this.seconds = left;
	}

	@Override
	public final void run() {
		if (!countdown.splashWebClient.owner.destroyed) {
			countdown.splashWebClient.owner.countdownView.setText(String.valueOf(seconds));
		}
	}
}
