package com.galrovel.android.sdk.zplayad.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrovel.android.sdk.zplayad.HostTest;
import com.galrovel.android.sdk.zplayad.util.browser.BrowserLauncher;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public class BrowserViewTest extends HostTest {

    private static final String PAGE = "http://ads.example/page/offer.html";
    private static final String NEXT = "http://ads.example/page/next.html";

    @Test
    public void loadStateHistoryRefreshAndClose() {
        DownloadUtils ad = new DownloadUtils();
        ad.setDownloadUrl(PAGE);
        boolean[] dismissed = { false };
        BrowserLauncher.launch(activity, ad, dialog -> dismissed[0] = true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        BrowserView browser = (BrowserView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = browser.webView;
        ShadowWebView web = shadowOf(webView);
        assertEquals(PAGE, web.getLastLoadedUrl());
        WebViewClient client = web.getWebViewClient();

        // The shadow does not add history entries on load, so the test does it. Without that, back
        // and forward stay disabled.
        web.pushEntryToHistory(PAGE); // the engine's part: the page enters the history
        client.onPageStarted(webView, PAGE, null);
        assertEquals(BrowserView.LoadState.LOADING, browser.loadState);
        assertEquals(View.VISIBLE, browser.loadingView.getVisibility());
        // While LOADING, the refresh button stops the load, so no reload is counted.
        browser.refreshButton.performClick(); // stops the load
        ShadowLooper.idleMainLooper();
        assertEquals(0, web.getReloadInvocations());
        client.onPageFinished(webView, PAGE);
        assertEquals(BrowserView.LoadState.FINISH, browser.loadState);
        assertEquals(View.GONE, browser.loadingView.getVisibility());
        // With one history entry there is nothing to go back to.
        assertFalse(browser.backButton.isEnabled());
        // After FINISH the same button reloads.
        browser.refreshButton.performClick(); // reloads
        ShadowLooper.idleMainLooper();
        assertEquals(1, web.getReloadInvocations());

        // Returning true keeps the link inside this WebView, which loads it.
        assertTrue(client.shouldOverrideUrlLoading(webView, NEXT)); // a link stays in the browser
        assertEquals(NEXT, web.getLastLoadedUrl());
        web.pushEntryToHistory(NEXT);
        client.onPageStarted(webView, NEXT, null);
        client.onPageFinished(webView, NEXT);
        assertTrue(browser.backButton.isEnabled());
        assertFalse(browser.forwardButton.isEnabled());
        browser.backButton.performClick();
        // Button states are updated on page finish, so the finish comes after goBack.
        client.onPageFinished(webView, PAGE);
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(browser.forwardButton.isEnabled());

        browser.closeButton.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // Close dismisses the dialog and calls the listener given to launch.
        assertTrue(dismissed[0]);
    }
}
