/*
 * Mirrors a WebView's page loading onto its owning BrowserView. A page start sets the owner's load
 * state to LOADING, shows the pause image on its refresh button and calls onLoadStarted. A page
 * finish sets FINISH, shows the reload image, then calls onLoadFinished and refreshState. A load
 * error sets FINISH and the reload image only. Followed links load in the same view, and the
 * remaining callbacks just defer to WebViewClient.
 */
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
    public final void onFormResubmission(WebView view, Message dontResend, Message resend)
    {
        super.onFormResubmission(view, dontResend, resend);
    }

    public final void onLoadResource(WebView view, String url)
    {
        super.onLoadResource(view, url);
    }

    public final void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        owner.loadState = BrowserView.LoadState.FINISH;
        owner.refreshButton.setImageDrawable(DownloadUtils.createButtonStateDrawable("zplayad_btn_web_reflush", owner.context));
        // Load state and button image are updated before the owner is notified, so its callbacks
        // already see FINISH.
        owner.onLoadFinished();
        owner.refreshState();
    }

    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
        owner.loadState = BrowserView.LoadState.LOADING;
        owner.refreshButton.setImageDrawable(DownloadUtils.createButtonStateDrawable("zplayad_btn_web_pause", owner.context));
        owner.onLoadStarted();
    }

    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        super.onReceivedError(view, errorCode, description, failingUrl);
        owner.loadState = BrowserView.LoadState.FINISH;
        owner.refreshButton.setImageDrawable(DownloadUtils.createButtonStateDrawable("zplayad_btn_web_reflush", owner.context));
    }

    public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
    {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        super.onReceivedSslError(view, handler, error);
    }

    public final void onScaleChanged(WebView view, float oldScale, float newScale)
    {
        super.onScaleChanged(view, oldScale, newScale);
    }

    /**
     * Loading the URL here and returning true keeps navigation inside this view rather than
     * letting the system pick another handler.
     */
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        view.loadUrl(url);
        return true;
    }

    /**
     * The owner must be non-null, because the page start, finish and error callbacks dereference
     * it.
     */
    AdWebViewClient(BrowserView bv, BrowserView.Listener browserListener)
    {
    	owner = bv;
    	listener = browserListener;
    }

    private BrowserView owner;
    private final BrowserView.Listener listener;
}
