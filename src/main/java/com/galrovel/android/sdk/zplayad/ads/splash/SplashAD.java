package com.galrovel.android.sdk.zplayad.ads.splash;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovel.android.sdk.zplayad.GalrovelAD;
import com.galrovel.android.sdk.zplayad.util.Logger;
import com.galrovel.android.sdk.zplayad.util.browser.BrowserLauncher;
import com.galrovel.android.sdk.zplayad.util.storage.LocationInfo;
import com.galrovel.android.sdk.zplayad.util.net.AdRequest;
import com.galrovel.android.sdk.zplayad.util.report.EventReporter;
import com.galrovel.android.sdk.zplayad.download.DownloadUtils;
import com.galrovel.android.sdk.zplayad.entity.AdEventEntity;

/**
 * 开屏广告
 * 
 * 
 */
public class SplashAD implements View.OnClickListener {

	Activity activity;
	private ViewGroup container;
	private SplashADListener listener;
	private FrameLayout splashLayout;
	private ImageView adFlag, lenovoFlag;
	TextView countdownView;
	private TextView skipView;
	int countdown;
	WebView webView;
	boolean destroyed, browserOpened;
	SplashListenerProxy listenerProxy;
	Handler handler;

	/**
	 * @param activity
	 *            activity
	 * @param container
	 *            广告容器，开屏View将渲染到这个容器里
	 * @param appKey
	 *            应用ID
	 * @param listener
	 *            广告事件监听器
	 */
	public SplashAD(final Activity activity, ViewGroup container, String appKey, SplashADListener listener) {
		if (activity == null) {
			throw new RuntimeException("The param \"activity\" should not be null!!");
		}

		if (container == null) {
			throw new RuntimeException("The param \"container\" should not be null!!");
		}

		if (appKey == null) {
			throw new RuntimeException("The param \"appKey\" should not be null!!");
		}

		if (listener == null) {
			throw new RuntimeException("The param \"listener\" should not be null!!");
		}

		this.activity = activity;
		this.listener = listener;
		this.container = container;

		destroyed = false;
		browserOpened = false;
		listenerProxy = new SplashListenerProxy();
		handler = new Handler();

		if (TextUtils.isEmpty(LocationInfo.getStoredValue(activity, "uuid"))) {
			GalrovelAD.init(activity, appKey, new SplashInitCallback(this));
		} else {
			loadAd();
		}
	}

	/**
	 * 加载一个开屏广告
	 */
	final void loadAd() {
		// 往Activity里设置开屏布局到视图层级
		splashLayout = new FrameLayout(activity);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		container.addView(splashLayout, params);

		// 初始化一个开屏来显示广告
		webView = new WebView(activity);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setUseWideViewPort(false);
		webView.setHorizontalScrollbarOverlay(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new SplashWebClient());
		webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// 初始化计时器
		countdownView = new TextView(activity);
		countdownView.setTextSize(16);
		countdownView.setBackgroundColor(0x88888888);
		countdownView.setTextColor(0xffffffff);
		countdownView.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams countdownParams = new FrameLayout.LayoutParams(
				DownloadUtils.dpToPx(activity, 60), DownloadUtils.dpToPx(activity, 35));
		countdownParams.gravity = Gravity.TOP | Gravity.RIGHT;
		countdownParams.rightMargin = 10;
		countdownParams.topMargin = 10;
		countdownView.setLayoutParams(countdownParams);
		countdownView.setClickable(true);
		countdownView.setText(String.valueOf(countdown));

		/* 初始化跳过按钮 */
		skipView = new TextView(activity);
		skipView.setTextSize(16);
		skipView.setBackgroundColor(0x88888888);
		skipView.setTextColor(0xffffffff);
		skipView.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(
				DownloadUtils.dpToPx(activity, 60), DownloadUtils.dpToPx(activity, 35));
		skipParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		skipParams.rightMargin = 10;
		skipParams.bottomMargin = 10;
		skipView.setLayoutParams(skipParams);
		skipView.setClickable(true);
		skipView.setText("跳过");
		skipView.setOnClickListener(this);

		// 初始化"广告"标识
		adFlag = new ImageView(activity);
		Drawable drawable = DownloadUtils.loadAssetDrawable("zplayad_ad_flag", activity);
		adFlag.setImageDrawable(drawable);

		FrameLayout.LayoutParams adFlagParams = new FrameLayout.LayoutParams(
				DownloadUtils.dpToPx(activity, 34), DownloadUtils.dpToPx(activity, 16));
		adFlagParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		adFlag.setLayoutParams(adFlagParams);

		// 初始化合作方标识
		lenovoFlag = new ImageView(activity);
		drawable = DownloadUtils.loadAssetDrawable("zplayad_ad_flag_lenovo", activity);
		lenovoFlag.setImageDrawable(drawable);

		FrameLayout.LayoutParams lenovoFlagParams = new FrameLayout.LayoutParams(
				DownloadUtils.dpToPx(activity, 12), DownloadUtils.dpToPx(activity, 12));
		lenovoFlagParams.gravity = Gravity.TOP | Gravity.LEFT;
		lenovoFlag.setLayoutParams(lenovoFlagParams);

		// 请求一个开屏广告
		AdRequest request = new AdRequest("https://ads.example/ad/ssp/1.0/adRequest", activity);
		request.put("appKey", LocationInfo.getStoredValue(activity, "appKey"));
		request.put("uuid", LocationInfo.getStoredValue(activity, "uuid"));
		request.put("adWidth", 0);
		request.put("adHeight", 0);
		request.put("adType", 6);
		request.put("screenMode", DownloadUtils.isPortrait(activity));
		request.put("initBackData", LocationInfo.getStoredValue(activity, "initBackData"));

		// 在异步任务中收集设备信息，一并向服务器提交，获取一个开屏广告
		DeviceInfoTask task = new DeviceInfoTask(this, request);
		task.execute();
	}

	/**
	 * 展示开屏广告结束
	 */
	final void closeSplash() {
		listenerProxy.onSplashClose();
		destory();
	}

	/**
	 * 标记广告已销毁，移除开屏布局并释放webview
	 */
	public void destory() {
		destroyed = true;
		if (splashLayout != null) {
			container.removeView(splashLayout);
		}
		if (webView != null) {
			webView.destroy();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == skipView && !destroyed) {
			closeSplash();
		}
	}

	/**
	 * 开屏webview代理
	 * 
	 * 
	 */
	final class SplashWebClient extends WebViewClient {
		private boolean loaded, timedOut;
		SplashAD owner = SplashAD.this;

		public void onLoadTimeout(WebView view) {
			if (!loaded) {
				timedOut = true;
				view.stopLoading();
				listenerProxy.onSplashFailed("开屏加载超时");
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (!timedOut) {
				int progress = view.getProgress();
				Logger.log("SplashAD", "开屏进度=" + progress + "%");
				if (progress >= 100) {
					loaded = true;
					splashLayout.addView(webView);
					splashLayout.addView(countdownView);
					splashLayout.addView(skipView);
					splashLayout.addView(adFlag);
					splashLayout.addView(lenovoFlag);
					listenerProxy.onSplashShow();
					new Thread(new CountdownTask(this)).start();
				} else {
					handler.postDelayed(new ProgressCheckTask(this, view, url), 1000);
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loaded = false;
			timedOut = false;
			handler.postDelayed(new LoadTimeoutTask(this, view), 3000);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.log("SplashAD", "errorCode=" + errorCode);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			DownloadUtils adInfo = (DownloadUtils) view.getTag();
			if (adInfo.getServerSupport() == 0) {
				Logger.log("SplashAD", "服务器无法处理，跳转地址为：" + url);
				adInfo.setDownloadUrl(url);
			} else {
				if (!url.contains("clickFlag=galrovel")) {
					return true;
				}
				Logger.log("SplashAD", "检测到跳转 url=" + url);
			}

			listenerProxy.onSplashClick();

			// 开始处理点击事件
			switch (adInfo.getClickType()) {
			case 1: // 应用点击，下载App
				Logger.log("SplashAD", "点击下载");
				DownloadUtils.startAppDownload(activity, adInfo);
				break;
			case 2:
				Logger.log("SplashAD", "点击打开网页");
				browserOpened = true;
				BrowserLauncher.launch(activity, adInfo, new WebDismissListener(this));
				break;
			case 3:
				Logger.log("SplashAD", "点击打开系统浏览器");
				Uri uri = Uri.parse(adInfo.getDownloadUrl());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
				break;
			}

			return true;
		}

	}

	/**
	 * 广告监听器代理
	 * 
	 * 
	 */
	final class SplashListenerProxy implements SplashADListener {

		@Override
		public void onSplashClick() {
			if (listener != null) {
				listener.onSplashClick();
			}

			DownloadUtils adInfo = (DownloadUtils) webView.getTag();
			AdEventEntity entity = new AdEventEntity(LocationInfo.getStoredValue(activity, "appKey"), 
					LocationInfo.getStoredValue(activity, "uuid"), adInfo.getRequestId(), adInfo.getAdId(), 1, 1, 9999, 1,
					LocationInfo.getStoredValue(activity, "initBackData"), adInfo.getRequestBackData(), adInfo.getDisplayTrackerUrl(), adInfo.getClickTrackerUrl());
			DownloadUtils.reportAdEvent(activity, entity);
			EventReporter.report(activity, "click", "Initial");
		}

		@Override
		public void onSplashClose() {
			if (listener != null) {
				listener.onSplashClose();
			}
		}

		@Override
		public void onSplashFailed(String msg) {
			if (listener != null) {
				listener.onSplashFailed(msg);
			}
		}

		@Override
		public void onSplashShow() {
			if (listener != null) {
				listener.onSplashShow();
			}

			DownloadUtils adInfo = (DownloadUtils) webView.getTag();
			AdEventEntity entity = new AdEventEntity(LocationInfo.getStoredValue(activity,"appKey"), 
					LocationInfo.getStoredValue(activity, "uuid"), adInfo.getRequestId(), adInfo.getAdId(), 0, 1, 9999, 1,
					LocationInfo.getStoredValue(activity, "initBackData"), adInfo.getRequestBackData(), adInfo.getDisplayTrackerUrl(), adInfo.getClickTrackerUrl());
			DownloadUtils.reportAdEvent(activity, entity);
			EventReporter.report(activity, "show", "Initial");
		}

	}

}
