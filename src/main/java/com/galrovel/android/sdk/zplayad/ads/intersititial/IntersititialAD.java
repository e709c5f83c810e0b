/*
 * Manages one interstitial ad for an Activity, from request through loading, display and
 * reporting. The constructor or requestAd starts InfoCollectTask, whose AdRequestCallback builds
 * the WebView and dialog and loads the HTML. AdWebViewClient marks the ad PREPARED when loading
 * reaches 100% and shows it if showIntersititial was already called. Closing the dialog runs
 * DismissListener, which resets status and requests the next ad. The package-private fields are
 * the state these classes share, and ListenerDispatcher forwards events to the app listener,
 * adding tracking reports for shows and clicks.
 */
package com.galrovel.android.sdk.zplayad.ads.intersititial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.galrovel.android.sdk.zplayad.GalrovelAD;
import com.galrovel.android.sdk.zplayad.util.Logger;
import com.galrovel.android.sdk.zplayad.util.browser.BrowserLauncher;
import com.galrovel.android.sdk.zplayad.util.net.AdRequest;
import com.galrovel.android.sdk.zplayad.util.report.EventReporter;
import com.galrovel.android.sdk.zplayad.util.storage.LocationInfo;
import com.galrovel.android.sdk.zplayad.download.DownloadUtils;
import com.galrovel.android.sdk.zplayad.entity.ADSize;
import com.galrovel.android.sdk.zplayad.entity.AdEventEntity;

/**
 * 类名称：IntersititialAD<br>
 * 类描述:插屏管理类
 */
public class IntersititialAD {

	/**
	 * 广告尺寸
	 */
	ADSize adSize;
	/**
	 * 插屏容器
	 */
	FrameLayout adContainer;
	/**
	 * 整个弹层区域容器
	 */
	FrameLayout outerContainer;
	/**
	 * 主容器
	 */
	Activity activity;
	/**
	 * 广告弹层
	 */
	Dialog dialog;
	/**
	 * Created on the thread that builds the instance; timeout and progress re-checks are posted to
	 * it.
	 */
	private Handler handler;
	/**
	 * 广告监听
	 */
	private IntersititialADListener listener;
	/**
	 * 广告当前状态
	 */
	AdState status;
	/**
	 * 是否已调用show方法
	 */
	boolean showRequested;

	/**
	 * 是否已销毁
	 */
	boolean destroyed;
	/**
	 * 事件分发器
	 */
	ListenerDispatcher dispatcher;
	/**
	 * 展示广告页面的{@link WebView}
	 */
	WebView webView;
	private String appKey;
	/**
	 * 本次插屏请求是否失败
	 */
	private boolean requestFailed;

	/**
	 * 构造函数<br>
	 * 本地没有uuid时先初始化sdk，再请求插屏
	 * 
	 * @param activity
	 *            上下文，必需是从activity创建的context
	 * @param appKey
	 *            插屏id
	 * @param adListener
	 *            广告监听
	 */
	public IntersititialAD(Activity activity, String appKey,
			IntersititialADListener adListener) {
		// Each argument is required; a null throws RuntimeException before any state is set.
		if (activity == null) {
			throw new RuntimeException("The param \"activity\" should not be null!!");
		}
		if (appKey == null) {
			throw new RuntimeException("The param \"appKey\" should not be null!!");
		}
		if (adListener == null) {
			throw new RuntimeException("The param \"listener\" should not be null!!");
		}
		this.activity = activity;
		this.listener = adListener;
		this.appKey = appKey;
		this.dispatcher = new ListenerDispatcher();
		handler = new Handler();
		showRequested = false;
		destroyed = false;
		requestFailed = false;
		// 初始化sdk
		String uuid = LocationInfo.getStoredValue(activity, "uuid");
		// Without a stored uuid the SDK is initialised first through InitCallback; otherwise the
		// ad is requested at once.
		if (uuid == null || "".equals(uuid)) {
			GalrovelAD.init(activity, appKey, new InitCallback(this, appKey));
		} else {
			requestAd(appKey);
		}

	}

	/**
	 * 请求广告
	 * 
	 * @param appKey
	 */
	final void requestAd(String appKey) {
		// Marks the ad as requesting, fills the fixed fields and hands the request to
		// InfoCollectTask, which adds device data in the background.
		status = AdState.REQUESTING;
		AdRequest adRequest = new AdRequest("https://adserver.example/ad/ssp/1.0/adRequest",
				activity);
		adRequest.put("appKey", appKey);
		adRequest.put("uuid",
				LocationInfo.getStoredValue(activity, "uuid"));
		adRequest.put("adWidth", "0");
		adRequest.put("adHeight", "0");
		adRequest.put("adType", 3);
		adRequest.put("screenMode",
				DownloadUtils.isPortrait(activity));
		adRequest.put("initBackData",
				LocationInfo.getStoredValue(activity, "initBackData"));
		new InfoCollectTask(this, adRequest).execute();
	}

	/**
	 * 释放资源，插屏应该在activity销毁时主动释放资源以避免内存泄漏<br>
	 * 释放后插屏实例将不可用，需要重新创建
	 */
	public void destory() {
		if (dialog != null) {
			dialog.dismiss();
		}
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		if (adContainer != null) {
			adContainer.removeAllViews();
			adContainer = null;
		}
		if (outerContainer != null) {
			outerContainer.removeAllViews();
			outerContainer = null;
		}
		activity = null;
		// Once set, AdRequestCallback ignores non-null responses and showIntersititial throws.
		destroyed = true;
	}

	/**
	 * NOACTION after a dismissal, REQUESTING while an ad is fetched and loaded, PREPARED once its
	 * page finished loading.
	 */
	enum AdState {
		NOACTION, REQUESTING, PREPARED
	}

	/**
	 * 显示广告<br>
	 * 广告未准备好时，在准备好后再显示
	 */
	public void showIntersititial() {
		if (destroyed) {
			throw new RuntimeException("the intersititial is destoryed!!!");
		}
		// A failed request or load is retried here, with showRequested set so the new ad is shown
		// as soon as its page finishes.
		if (requestFailed) {// 如果此次插屏请求失败，则重新请求一次插屏
			// 重置该字段
			requestFailed = false;
			// 获得显示插屏标识
			showRequested = true;
			requestAd(appKey);
		} else {
			// When not yet prepared, the flag makes onPageFinished call back into this method.
			if (status == AdState.PREPARED) {
				dialog.show();
				dispatcher.onIntersititialShow("");
			} else {
				// 获得显示插屏标识
				showRequested = true;
			}
		}
	}

	final class AdWebViewClient extends WebViewClient {

		/**
		 * Both flags are reset on every page start; once timed out, later finish events are
		 * ignored.
		 */
		private boolean pageLoaded;
		private boolean timedOut;

		/**
		 * Stops a page that has not finished and reports a show failure, which sets requestFailed
		 * so the next show call requests again.
		 */
		public final void checkTimeout(WebView view) {
			if (!pageLoaded) {
				timedOut = true;
				view.stopLoading();
				Logger.log("IntersititialAD", "插屏加载超时");
				dispatcher.onIntersititialShowFailed("页面加载超时");
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			DownloadUtils adInfo = (DownloadUtils) view.getTag();
			// With serverSupport 0 every navigation counts as a click and its URL becomes the
			// target; otherwise only URLs carrying the click marker do, and the rest are blocked
			// by returning true.
			if (adInfo.getServerSupport() == 0) {// 服务器无法处理跳转时，使用webview给出的跳转地址
				Logger.log("IntersititialAD", "服务器无法处理，跳转地址为：" + url);
				adInfo.setDownloadUrl(url);
			} else {
				if (url.contains("clickFlag=galrovel")) {// 检测到跳转
					Logger.log("IntersititialAD", "检测到跳转 url=" + url);
				} else {
					return true;
				}
			}
			// Dismissing runs DismissListener, which resets state and requests the next ad, before
			// the click is reported and handled.
			dialog.dismiss();// 跳转前先关闭插屏

			dispatcher.onIntersititialClick();
			// 跳转
			switch (adInfo.getClickType()) {
			// Type 1 starts an app download, 2 opens BrowserLauncher, 3 hands the URL to the
			// system; other values only dismiss and report.
			case 1:
				DownloadUtils.startAppDownload(activity, adInfo);
				break;
			case 2:
				BrowserLauncher.launch(activity, adInfo, null);
				break;
			case 3:
				// 交由系统打开跳转地址
				Uri uri = Uri.parse(adInfo.getDownloadUrl());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
				break;
			default:
				break;
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (timedOut) {
				return;
			}
			int progress = view.getProgress();// 页面加载进度
			Logger.log("IntersititialAD", "插屏进度=" + progress + "%");
			// Below 100% the check repeats after 1000 ms. A finished page sets PREPARED before
			// calling showIntersititial, so that call reaches its show branch.
			if (progress >= 100) {// 加载完毕
				pageLoaded = true;
				dispatcher.onIntersititialPrepare("");// 插屏页面加载完毕
				status = AdState.PREPARED;// 将状态置为"广告已准备好"
				// 如果调用了显示插屏方法，则显示插屏
				if (showRequested && activity != null) {
					showIntersititial();
				}
			} else {
				// 延迟1秒后再次检查页面加载进度
				handler.postDelayed(new ProgressRecheckTask(this, view, url),
						1000);
			}

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Each start clears both flags and schedules a timeout check 5000 ms later.
			pageLoaded = false;
			timedOut = false;
			// 5秒后检查页面是否加载超时
			handler.postDelayed(new TimeoutCheckTask(this, view), 5000);
			super.onPageStarted(view, url, favicon);
		}
	}

	/**
	 * 广告事件分发
	 */
	final class ListenerDispatcher implements IntersititialADListener {

		private ListenerDispatcher() {
		}

		@Override
		public void onIntersititialClick() {
			// Forwards to the app listener, then reports the click with the ad data from the
			// WebView tag; the show report differs only in using event code 0 instead of 1.
			if (listener != null) {
				listener.onIntersititialClick();
			}
			// 上报广告点击监测
			DownloadUtils adInfo = (DownloadUtils) webView.getTag();
			AdEventEntity entity = new AdEventEntity(
					LocationInfo.getStoredValue(activity, "appKey"),
					LocationInfo.getStoredValue(activity, "uuid"),
					adInfo.getRequestId(), adInfo.getAdId(), 1,
					1, 9999, 1,
					LocationInfo.getStoredValue(activity, "initBackData"),
					adInfo.getRequestBackData(), adInfo.getDisplayTrackerUrl(),
					adInfo.getClickTrackerUrl());
			DownloadUtils.reportAdEvent(activity, entity);
			EventReporter.report(activity,
					"click",
					"Interstitial");
		}

		@Override
		public void onIntersititialDismiss() {
			if (listener != null) {
				listener.onIntersititialDismiss();
			}
		}

		@Override
		public void onIntersititialPrepare(String msg) {
			if (listener != null) {
				listener.onIntersititialPrepare(msg);
			}
		}

		@Override
		public void onIntersititialRequest(String msg) {
			if (listener != null) {
				listener.onIntersititialRequest(msg);
			}
		}

		@Override
		public void onIntersititialRequestFailed(String msg) {
			// 请求失败，置标志位为true
			requestFailed = true;
			if (listener != null) {
				listener.onIntersititialRequestFailed(msg);
			}
		}

		@Override
		public void onIntersititialShow(String msg) {
			if (listener != null) {
				listener.onIntersititialShow(msg);
			}
			// 上报广告展示监测
			DownloadUtils adInfo = (DownloadUtils) webView.getTag();
			AdEventEntity entity = new AdEventEntity(
					LocationInfo.getStoredValue(activity, "appKey"),
					LocationInfo.getStoredValue(activity, "uuid"),
					adInfo.getRequestId(), adInfo.getAdId(), 0,
					1, 9999, 1,
					LocationInfo.getStoredValue(activity, "initBackData"),
					adInfo.getRequestBackData(), adInfo.getDisplayTrackerUrl(),
					adInfo.getClickTrackerUrl());
			DownloadUtils.reportAdEvent(activity, entity);
			EventReporter.report(activity,
					"show",
					"Interstitial");
		}

		@Override
		public void onIntersititialShowFailed(String msg) {
			// 展示失败，置标志位为true
			requestFailed = true;
			if (listener != null) {
				listener.onIntersititialShowFailed(msg);
			}
		}
	}

}
