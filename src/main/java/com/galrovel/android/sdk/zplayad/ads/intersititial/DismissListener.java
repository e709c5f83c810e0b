/*
 * After the ad dialog closes, clears its views, resets showRequested and status, notifies the app
 * and requests the next ad with the stored appKey.
 */
package com.galrovel.android.sdk.zplayad.ads.intersititial;

import android.content.DialogInterface;

import com.galrovel.android.sdk.zplayad.util.Logger;
import com.galrovel.android.sdk.zplayad.util.storage.LocationInfo;

final class DismissListener implements DialogInterface.OnDismissListener {

	private AdRequestCallback callback;

	DismissListener(AdRequestCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Logger.log("IntersititialAD", "插屏关闭，开始为下一次插屏展示做准备...");
		if (callback.task.owner.outerContainer != null) {
			callback.task.owner.outerContainer.removeAllViews();
		}
		callback.task.owner.showRequested = false;
		callback.task.owner.status = IntersititialAD.AdState.NOACTION;
		if (callback.task.owner.dispatcher != null) {
			callback.task.owner.dispatcher.onIntersititialDismiss();
		}
		// 重新请求一次广告数据
		if (callback.task.owner.activity != null) {
			// Skipped when activity is null, as after destroy, so no new request starts.
			callback.task.owner
					.requestAd(LocationInfo.getStoredValue(
							callback.task.owner.activity, "appKey"));
		}
	}

}
