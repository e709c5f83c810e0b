package com.galrovel.android.sdk.zplayad.util.browser;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.galrovel.android.sdk.zplayad.download.BrowserView;
import com.galrovel.android.sdk.zplayad.download.DownloadUtils;

/**
 * 类名称：BrowserLauncher<br>
 * 类描述：在全屏弹层中用应用内浏览器打开广告的跳转地址
 */
public final class BrowserLauncher {

	private BrowserLauncher() {
	}

	/**
	 * @param activity
	 *            Activity
	 * @param ad
	 *            广告内容，打开其跳转地址
	 * @param dismissListener
	 *            浏览器关闭监听，可为null
	 */
	public static void launch(Activity activity, DownloadUtils ad, DialogInterface.OnDismissListener dismissListener) {
		// A separate dialog on every call. Nothing stops two browsers being open at once.
		final Dialog dialog = DownloadUtils.createTranslucentDialog(activity);
		BrowserView browserView = new BrowserView(activity, new BrowserView.Listener() {
			@Override
			public void onClose() {
				// Dismissing here also fires the dismissListener set below.
				dialog.dismiss();
			}
		});
		dialog.setContentView(browserView);
		// null is allowed and means no callback on close.
		dialog.setOnDismissListener(dismissListener);
		// Loading starts before the dialog is shown.
		browserView.loadUrl(ad.getDownloadUrl());
		dialog.show();
	}
}
