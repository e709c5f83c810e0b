package com.galrovel.android.sdk.zplayad.download;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * 应用内浏览器：网页与底部的后退、前进、刷新/暂停、关闭按钮栏
 */
public class BrowserView extends LinearLayout implements View.OnClickListener {

	/**
	 * 浏览器关闭监听
	 */
	public interface Listener {
		void onClose();
	}

	/**
	 * Starts as FINISH, so refresh(true) reloads until a load is reported as started.
	 */
	enum LoadState {
		LOADING, FINISH
	}

	final Context context;
	LoadState loadState = LoadState.FINISH;
	final WebView webView;
	final ImageButton backButton;
	final ImageButton forwardButton;
	final ImageButton refreshButton;
	final ImageButton closeButton;
	final ProgressBar loadingView;
	private final Listener listener;

	public BrowserView(Context context, Listener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);

		FrameLayout page = new FrameLayout(context);
		webView = DownloadUtils.createWebView(context);
		// The client gets this view and the close listener.
		webView.setWebViewClient(new AdWebViewClient(this, listener));
		page.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// Hidden until onLoadStarted.
		loadingView = new ProgressBar(context);
		loadingView.setVisibility(GONE);
		page.addView(loadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Height 0 with weight 1: the page takes all the height left over after the 48 dp button
		// bar.
		addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1F));

		LinearLayout bar = new LinearLayout(context);
		bar.setBackgroundColor(Color.DKGRAY);
		// Buttons run left to right in the order added (back, forward, refresh, close), each with
		// weight 1, so all are equal width.
		backButton = addButton(bar, "zplayad_btn_web_back");
		forwardButton = addButton(bar, "zplayad_btn_web_forward");
		refreshButton = addButton(bar, "zplayad_btn_web_reflush");
		closeButton = addButton(bar, "zplayad_btn_web_close");
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, DownloadUtils.dpToPx(context, 48)));
		// With no history yet, back and forward both start disabled.
		refreshState();
	}

	private ImageButton addButton(LinearLayout bar, String pic) {
		ImageButton button = new ImageButton(context);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setImageDrawable(DownloadUtils.createButtonStateDrawable(pic, context));
		button.setOnClickListener(this);
		bar.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1F));
		return button;
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	void onLoadStarted() {
		loadingView.setVisibility(VISIBLE);
	}

	void onLoadFinished() {
		loadingView.setVisibility(GONE);
	}

	/**
	 * 按网页历史设置后退、前进按钮是否可用
	 */
	void refreshState() {
		// Not called from onClick, so it has to be called again after each navigation to keep the
		// buttons in step.
		backButton.setEnabled(webView.canGoBack());
		forwardButton.setEnabled(webView.canGoForward());
	}

	/**
	 * @param stopIfLoading
	 *            正在加载时停止加载，否则重新加载
	 */
	void refresh(boolean stopIfLoading) {
		// With stopIfLoading false this always reloads, even in the middle of a load.
		if (stopIfLoading && loadState == LoadState.LOADING) {
			webView.stopLoading();
		} else {
			webView.reload();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			webView.goBack();
		} else if (v == forwardButton) {
			webView.goForward();
		} else if (v == refreshButton) {
			// Posted rather than run directly, so the refresh runs after this click has been
			// handled.
			post(new RefreshTask(this));
		} else if (v == closeButton) {
			// Only notifies. Closing whatever holds this view is up to the listener.
			listener.onClose();
		}
	}
}
