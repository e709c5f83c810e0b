package com.galrovel.android.sdk.zplayad.ads.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galrovel.android.sdk.zplayad.DeviceHost;
import com.galrovel.android.sdk.zplayad.HostTest;
import com.galrovel.android.sdk.zplayad.download.BrowserView;
import com.galrovel.android.sdk.zplayad.util.storage.LocationInfo;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class SplashADTest extends HostTest {

    private FrameLayout container;

    private SplashAD splash(int countdown) {
        container = new FrameLayout(activity);
        SplashAD splash = new SplashAD(activity, container, "app-1", listener);
        // Set before the looper runs, so the countdown the tests wait out is this short one.
        splash.countdown = countdown;
        return splash;
    }

    private void idleFor(long millis) throws Exception {
        // Waits by wall clock while the looper keeps running, so the countdown ticks posted to it
        // still fire.
        long until = System.currentTimeMillis() + millis;
        runUntil(() -> System.currentTimeMillis() > until);
    }

    @Test
    @Config(shadows = DeviceHost.WebEngine.class)
    public void showsInTheContainerCountsDownAndCloses() throws Exception {
        SplashAD splash = splash(2);
        runUntil(() -> listener.has("show"));
        ViewGroup layout = (ViewGroup) container.getChildAt(0);
        // The WebView is child 0. The skip label is child 2, which the other tests click.
        assertEquals(5, layout.getChildCount());
        assertTrue(layout.getChildAt(0) == splash.webView);
        runUntil(() -> listener.has("close"));
        // The countdown runs down to 0, then closes the splash by itself and marks it destroyed.
        assertEquals("0", splash.countdownView.getText().toString());
        assertEquals(List.of("show", "close"), listener.events);
        assertTrue(splash.destroyed);
        // Splash ads ask with adType 6, where interstitials use 3. Their stat is labelled
        // "Initial".
        runUntil(() -> received("/ad/ssp/1.0/adRequest", "\"adType\":6") && received("/ad/ssp/1.0/event", "\"eventType\":0")
                && received("/ad/ssp/1.0/stat", "\"event\":\"show\"", "Initial") && received("/track/display"));
    }

    @Test
    @Config(shadows = DeviceHost.WebEngine.class)
    public void skipClosesAtOnceAndOnlyOnce() throws Exception {
        SplashAD splash = splash(1);
        runUntil(() -> listener.has("show"));
        TextView skip = (TextView) ((ViewGroup) container.getChildAt(0)).getChildAt(2);
        assertEquals("跳过", skip.getText().toString());
        skip.performClick();
        skip.performClick(); // a second tap: no second close
        assertEquals(List.of("show", "close"), listener.events);
        idleFor(1500); // the countdown ends: no second close
        assertEquals(1, listener.count("close"));
    }

    @Test
    public void failedInitRequestOrAnswerFailsTheSplash() throws Exception {
        server.stop();
        splash(1); // the init fails
        runUntil(() -> listener.has("failed"));
        // With a uuid stored, init is skipped, so this failure comes from the ad request.
        LocationInfo.preferences(app).edit().putString("uuid", "uuid-1").commit();
        splash(1); // the ad request fails
        runUntil(() -> listener.count("failed") == 2);
        assertTrue(listener.events.stream().allMatch(e -> e.startsWith("failed java.net.ConnectException")));
        server = DeviceHost.startAdServer();
        LocationInfo.preferences(app).edit().putString("appKey", "").commit();
        splash(1); // the stand-in answers no ad to an empty appKey
        runUntil(() -> listener.count("failed") == 3);
        assertEquals("failed json解析失败", listener.events.get(2));
    }

    @Test
    public void pageThatNeverLoadsTimesOut() throws Exception {
        SplashAD splash = splash(1);
        runUntil(() -> splash.webView != null && splash.webView.getTag() != null);
        shadowOf(splash.webView).getWebViewClient().onPageStarted(splash.webView, null, null);
        // The page started but never finished. After 3 seconds the splash fails and its layout is
        // emptied.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(List.of("failed 开屏加载超时"), listener.events);
        assertEquals(0, ((ViewGroup) container.getChildAt(0)).getChildCount());
    }

    @Test
    @Config(shadows = DeviceHost.WebEngine.class)
    public void countdownHoldsWhileTheInAppBrowserIsOpen() throws Exception {
        splash(1); // the first ad served is a download: skip it
        runUntil(() -> listener.has("show"));
        ((ViewGroup) container.getChildAt(0)).getChildAt(2).performClick();
        listener.events.clear();

        SplashAD splash = splash(3); // the second is an in-app page
        runUntil(() -> listener.has("show"));
        shadowOf(splash.webView).getWebViewClient().shouldOverrideUrlLoading(splash.webView,
                "http://ads.example/click?clickFlag=galrovel");
        assertTrue(splash.browserOpened);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // 3000 ms is past a countdown of 3, yet an open browser holds it, so no close is raised.
        idleFor(3000);
        assertEquals(List.of("show", "click"), listener.events);
        BrowserView browser = (BrowserView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) ((ViewGroup) browser.getChildAt(1))).getChildAt(3).performClick(); // close
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(splash.browserOpened);
        runUntil(() -> listener.has("close"));
        assertTrue(received("/ad/ssp/1.0/stat", "\"event\":\"click\"", "Initial"));
    }

    @Test
    @Config(shadows = DeviceHost.WebEngine.class)
    public void destoryStopsTheCountdown() throws Exception {
        SplashAD splash = splash(2);
        runUntil(() -> listener.has("show"));
        splash.destory();
        String shown = splash.countdownView.getText().toString();
        // Past the 2-unit countdown: after destory there is no close and the text does not change.
        idleFor(2500);
        assertEquals(List.of("show"), listener.events);
        assertEquals(shown, splash.countdownView.getText().toString());
    }
}
