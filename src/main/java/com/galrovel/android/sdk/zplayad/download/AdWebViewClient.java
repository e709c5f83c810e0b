package com.galrovel.android.sdk.zplayad.download;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class AdWebViewClient extends WebViewClient
{
    public final void onFormResubmission(WebView webview, Message message, Message message1)
    {
        super.onFormResubmission(webview, message, message1);
    }

    public final void onLoadResource(WebView webview, String s)
    {
        super.onLoadResource(webview, s);
    }

    /**
     * Order matters: state goes to FINISH and the icon to the refresh drawable before the owner is
     * told, so onLoadFinished and refreshState see the finished state.
     */
    public final void onPageFinished(WebView webview, String s)
    {
        super.onPageFinished(webview, s);
        owner.loadState = com.galrovel.android.sdk.zplayad.download.BrowserView.LoadState.FINISH;
        owner.refreshButton.setImageDrawable(DownloadUtils.createButtonStateDrawable("zplayad_btn_web_reflush", owner.context));
        owner.onLoadFinished();
        owner.refreshState();
    }

    /**
     * While loading, the refresh button shows the pause drawable; state is LOADING before
     * onLoadStarted runs.
     */
    public final void onPageStarted(WebView webview, String s, Bitmap bitmap)
    {
        super.onPageStarted(webview, s, bitmap);
        owner.loadState = com.galrovel.android.sdk.zplayad.download.BrowserView.LoadState.LOADING;
        owner.refreshButton.setImageDrawable(DownloadUtils.createButtonStateDrawable("zplayad_btn_web_pause", owner.context));
        owner.onLoadStarted();
    }

    /**
     * An error resets state and icon like a finished page but skips onLoadFinished and
     * refreshState.
     */
    public final void onReceivedError(WebView webview, int i, String s, String s1)
    {
        super.onReceivedError(webview, i, s, s1);
        owner.loadState = com.galrovel.android.sdk.zplayad.download.BrowserView.LoadState.FINISH;
        owner.refreshButton.setImageDrawable(DownloadUtils.createButtonStateDrawable("zplayad_btn_web_reflush", owner.context));
    }

    public final void onReceivedHttpAuthRequest(WebView webview, HttpAuthHandler httpauthhandler, String s, String s1)
    {
        super.onReceivedHttpAuthRequest(webview, httpauthhandler, s, s1);
    }

    public final void onReceivedSslError(WebView webview, SslErrorHandler sslerrorhandler, SslError sslerror)
    {
        super.onReceivedSslError(webview, sslerrorhandler, sslerror);
    }

    public final void onScaleChanged(WebView webview, float f, float f1)
    {
        super.onScaleChanged(webview, f, f1);
    }

    /**
     * Every navigation is loaded back into the same view and reported as handled, so links never
     * leave for an external browser.
     */
    public final boolean shouldOverrideUrlLoading(WebView webview, String s)
    {
        webview.loadUrl(s);
        return true;
    }

    AdWebViewClient(BrowserView bv, BrowserView.Listener browserListener)
    {
        super();
    	owner = bv;
    	listener = browserListener;
    }

    private BrowserView owner;
    /**
     * Stored but not read by any handler here.
     */
    private final BrowserView.Listener listener;
}
