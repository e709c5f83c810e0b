package com.galrovel.android.sdk.zplayad.ads.intersititial;

import com.galrovel.android.sdk.zplayad.util.net.RequestCallback;

/**
 * 类名称：InitCallback<br>
 * 类描述：sdk初始化完成后请求插屏
 */
final class InitCallback implements RequestCallback {
	private final IntersititialAD owner;
	private final String appKey;

	InitCallback(IntersititialAD intersititialAD, String appKey) {
		this.owner = intersititialAD;
		this.appKey = appKey;
	}

	@Override
	public void onResponse(String response, String stat) {
		// A failed init is reported as a failed ad request. Otherwise the ad is requested with the
		// same appKey.
		if (response == null) {
			owner.dispatcher.onIntersititialRequestFailed(stat);
		} else {
			owner.requestAd(appKey);
		}
	}
}
