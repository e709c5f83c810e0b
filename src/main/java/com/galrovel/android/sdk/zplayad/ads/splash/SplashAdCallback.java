package com.galrovel.android.sdk.zplayad.ads.splash;

import com.galrovel.android.sdk.zplayad.download.DownloadUtils;
import com.galrovel.android.sdk.zplayad.util.Logger;
import com.galrovel.android.sdk.zplayad.util.net.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开屏广告请求回调：解析广告并加载到开屏webview，页面加载完毕后由SplashWebClient展示
 * 
 */
final class SplashAdCallback implements RequestCallback {

	private final DeviceInfoTask task;

	SplashAdCallback(DeviceInfoTask deviceInfoTask) {
		this.task = deviceInfoTask;
	}

	@Override
	public void onResponse(String response, String stat) {
		SplashAD splashAD = task.splashAD;
		// A failure is reported even after the splash was destroyed. A successful response is
		// dropped once destroyed is set.
		if (response == null) {
			splashAD.listenerProxy.onSplashFailed(stat);
		} else if (!splashAD.destroyed) {
			try {
				DownloadUtils adInfo = DownloadUtils.fromJson(new JSONObject(response).getJSONObject("data"));
				// The parsed ad is kept on the view's tag, so it travels with the view to the
				// page-finished handling.
				splashAD.webView.setTag(adInfo);
				// Nothing is shown here. The splash shows only after this page has finished
				// loading.
				splashAD.webView.loadDataWithBaseURL(null, adInfo.getHtml(), "text/html", "UTF-8", null);
			} catch (JSONException e) {
				Logger.log("SplashAD", "开屏json解析失败", e);
				splashAD.listenerProxy.onSplashFailed("json解析失败");
			}
		}
	}
}
