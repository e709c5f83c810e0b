/*
 * Turns an ad server response into a ready ad dialog: it parses the "data" object, fits the ad
 * into 80% of the screen, builds the container, WebView, close button and ad marks, then starts
 * loading the ad HTML. Results are written into the owning IntersititialAD reached through
 * task.owner. DismissListener and CloseClickListener are wired back to this callback. Failures and
 * parse errors go to the dispatcher.
 */
package com.galrovel.android.sdk.zplayad.ads.intersititial;

import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galrovel.android.sdk.zplayad.util.Logger;
import com.galrovel.android.sdk.zplayad.util.net.RequestCallback;
import com.galrovel.android.sdk.zplayad.util.storage.LocationInfo;
import com.galrovel.android.sdk.zplayad.download.DownloadUtils;
import com.galrovel.android.sdk.zplayad.entity.ADSize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名称：AdRequestCallback<br>
 * 类描述：广告请求回调
 */
final class AdRequestCallback implements RequestCallback {
	/**
	 * Gives access to the owning IntersititialAD through task.owner, whose view, dialog and state
	 * fields this callback fills in.
	 */
	final InfoCollectTask task;

	AdRequestCallback(InfoCollectTask infoCollectTask) {
		task = infoCollectTask;
	}


	@Override
	public void onResponse(String response, String stat) {
		// A null response is reported as a failure with the stat text, which sets the owner's
		// requestFailed flag; this branch runs even after destroy.
		if (response == null) {
			task.owner.dispatcher.onIntersititialRequestFailed(stat);
		}
		// 如果已被销毁，则不做任何处理
		else if (!task.owner.destroyed) {
			try {
				// A missing "data" key or malformed text throws JSONException, which is reported
				// as a failure below.
				JSONObject result = new JSONObject(response).getJSONObject("data");
				DownloadUtils adInfo = DownloadUtils.fromJson(result);
				// The full-size outer layout becomes the dialog content, with the ad container
				// centered inside it.
				task.owner.outerContainer = new FrameLayout(task.owner.activity);
				task.owner.outerContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				task.owner.adContainer = new FrameLayout(task.owner.activity);
				FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				layoutParam.gravity = Gravity.CENTER;
				task.owner.outerContainer.addView(task.owner.adContainer, layoutParam);
				int adWidth = DownloadUtils.dpToPx(task.owner.activity, adInfo.getAdWidth());
				int adHeight = DownloadUtils.dpToPx(task.owner.activity, adInfo.getAdHeight());
				// The ad may use at most 80% of the stored screen width and height; an ad within
				// both limits keeps its converted size.
				int screenWidth = (int) (LocationInfo.getStoredFloat(task.owner.activity, "screenWidth") * 0.8F);
				int screenHeight = (int) (LocationInfo.getStoredFloat(task.owner.activity, "screenHeight") * 0.8F);
				ADSize adSize = null;
				if (adWidth <= screenWidth && adHeight <= screenHeight) {
					adSize = new ADSize(adWidth, adHeight);
				} else {
					// 超出屏幕80%区域时按比例缩放
					float scale = (float) adWidth / adHeight;
					// Scaling keeps the aspect ratio, first trying the full allowed height and
					// falling back to the full allowed width. Example: 600x400 with limits 480x800
					// gives scale 1.5 and width 1200, too wide, so the size becomes 480x320;
					// 300x1000 gives width 240, so 240x800.
					int widthAfterScale = (int) (screenHeight * scale);
					if (widthAfterScale > screenWidth) {
						adHeight = (int) (screenWidth / scale);
						adSize = new ADSize(screenWidth, adHeight);
					} else {
						adWidth = widthAfterScale;
						adSize = new ADSize(adWidth, screenHeight);
					}
				}

				task.owner.adSize = adSize;

				Logger.log("IntersititialAD", "广告尺寸==" + task.owner.adSize.getWidth() + ":" + task.owner.adSize.getHeight());
				// These are the params passed to addView above, so changing them resizes the
				// container.
				task.owner.adContainer.getLayoutParams().width = task.owner.adSize.getWidth();
				task.owner.adContainer.getLayoutParams().height = task.owner.adSize.getHeight();
				// Each new response builds a fresh WebView, so the previous one is destroyed
				// first.
				if (task.owner.webView != null) {
					task.owner.webView.destroy();
				}
				task.owner.webView = DownloadUtils.createWebView(task.owner.activity);
				task.owner.webView.setWebViewClient(task.owner.new AdWebViewClient());
				task.owner.webView.setId(140672);
				FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				task.owner.adContainer.addView(task.owner.webView, webViewLayoutParams);

				// 创建关闭按钮
				Button closeBtn = new Button(task.owner.activity);
				closeBtn.setId(140673);
					// 4.1以下android版本没有setBackground接口
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					closeBtn.setBackground(DownloadUtils.loadAssetDrawable("zplayad_btn_close", task.owner.activity));
				} else {
					closeBtn.setBackgroundDrawable(
							DownloadUtils.loadAssetDrawable("zplayad_btn_close", task.owner.activity));
				}
				FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
						DownloadUtils.dpToPx(task.owner.activity, 25),
						DownloadUtils.dpToPx(task.owner.activity, 25),
						Gravity.RIGHT | Gravity.TOP);
				task.owner.adContainer.addView(closeBtn, closeParams);

				// 创建广告标识
				ImageView flagView = new ImageView(task.owner.activity);
				flagView.setImageDrawable(DownloadUtils.loadAssetDrawable(
						"zplayad_ad_flag", task.owner.activity));
				FrameLayout.LayoutParams flagLayoutParams = new FrameLayout.LayoutParams(
						DownloadUtils.dpToPx(task.owner.activity, 34),
						DownloadUtils.dpToPx(task.owner.activity, 16));
				flagLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
				task.owner.adContainer.addView(flagView, flagLayoutParams);

				// 创建左上角标识
				ImageView flagLenovoView = new ImageView(task.owner.activity);
				flagLenovoView.setImageDrawable(DownloadUtils.loadAssetDrawable(
						"zplayad_ad_flag_lenovo", task.owner.activity));
				FrameLayout.LayoutParams flagLenovoLayoutParams = new FrameLayout.LayoutParams(
						DownloadUtils.dpToPx(task.owner.activity, 12),
						DownloadUtils.dpToPx(task.owner.activity, 12));
				flagLenovoLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				task.owner.adContainer.addView(flagLenovoView,
						flagLenovoLayoutParams);

				// Not cancelable, so the back key does not close it; every dismissal runs
				// DismissListener, which resets state and requests the next ad.
				task.owner.dialog = DownloadUtils.createTranslucentDialog(task.owner.activity);
				task.owner.dialog.setContentView(task.owner.outerContainer);
				task.owner.dialog.setCancelable(false);
				task.owner.dialog.setOnDismissListener(new DismissListener(this));
				closeBtn.setOnClickListener(new CloseClickListener(this));
				// The click handler and the show and click reports read the parsed ad data back
				// from this tag.
				task.owner.webView.setTag(adInfo);
				// Success is reported before the page loads; readiness comes later from
				// onPageFinished.
				task.owner.dispatcher.onIntersititialRequest(stat);
				task.owner.webView.loadDataWithBaseURL(null, adInfo.getHtml(), "text/html", "UTF-8", null);
			} catch (JSONException e) {
				
				task.owner.dispatcher.onIntersititialRequestFailed("json解析失败");
				Logger.log("IntersititialAD", "插屏json解析失败",e);
			}

		}
	}
}
