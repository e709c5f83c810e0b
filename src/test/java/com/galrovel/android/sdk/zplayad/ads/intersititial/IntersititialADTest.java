package com.galrovel.android.sdk.zplayad.ads.intersititial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrovel.android.sdk.zplayad.DeviceHost;
import com.galrovel.android.sdk.zplayad.HostTest;
import com.galrovel.android.sdk.zplayad.download.BrowserView;
import com.galrovel.android.sdk.zplayad.download.DownloadUtils;
import com.galrovel.android.sdk.zplayad.util.storage.LocationInfo;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.List;

public class IntersititialADTest extends HostTest {

    private static final String CLICK = "http://ads.example/click?clickFlag=galrovel";

    /**
     * Counts only ad requests. Init, event, stat and tracker calls are left out.
     */
    private long adRequests() {
        return server.requests().stream().filter(r -> r.startsWith("/ad/ssp/1.0/adRequest")).count();
    }

    /** Waits for the n-th ad request to be answered and its page loaded. */
    private void prepared(IntersititialAD ad, int n) throws Exception {
        // The count is checked along with the status, so a reused ad must have made its n-th
        // request and not just kept an earlier PREPARED status.
        runUntil(() -> adRequests() == n && ad.status == IntersititialAD.AdState.PREPARED);
    }

    private IntersititialAD prepared() throws Exception {
        IntersititialAD ad = new IntersititialAD(activity, "app-1", listener);
        prepared(ad, 1);
        return ad;
    }

    private void storeUuid() {
        // commit() writes before the ad is built. With a uuid already stored, the ad skips the
        // init request and goes straight to the ad request.
        LocationInfo.preferences(app).edit().putString("uuid", "uuid-1").putString("appKey", "app-1").commit();
    }

    @Test
    @Config(shadows = DeviceHost.WebEngine.class)
    public void firstStartInitsTheLibraryThenRequestsTheAd() throws Exception {
        prepared();
        String uuid = LocationInfo.getStoredValue(app, "uuid");
        String initBackData = LocationInfo.getStoredValue(app, "initBackData");
        assertNotNull(uuid);
        assertEquals("app-1", LocationInfo.getStoredValue(app, "appKey"));
        assertEquals(320F, LocationInfo.getStoredFloat(app, "screenWidth"), 0F);
        List<String> requests = server.requests();
        // Init comes first. The ad request must then carry the uuid and initBackData that init
        // stored.
        assertTrue(requests.get(0).startsWith("/ad/ssp/1.0/init"));
        assertTrue(received("/ad/ssp/1.0/adRequest", "\"adType\":3", uuid, initBackData, "\"wifiList\":[\"home\",\"cafe\"]"));
        // prepare reports an empty message, hence the trailing space.
        assertEquals(List.of("request success", "prepare "), listener.events);

        // a uuid is stored now: the next ad requests at once
        IntersititialAD second = new IntersititialAD(activity, "app-1", listener);
        prepared(second, 2);
        // Still only one init: the stored uuid lets the second ad skip it, and the uuid is kept.
        assertEquals(1, server.requests().stream().filter(r -> r.startsWith("/ad/ssp/1.0/init")).count());
        assertEquals(uuid, LocationInfo.getStoredValue(app, "uuid"));
    }

    @Test
    public void locationOfAnEnabledProviderIsSent() throws Exception {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(31.25);
        location.setLongitude(121.5);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off, so the location sent must come from the network provider.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        new IntersititialAD(activity, "app-1", listener);
        runUntil(() -> listener.has("request"));
        // Latitude and longitude are sent as JSON strings.
        assertTrue(received("/ad/ssp/1.0/adRequest", "\"lat\":\"31.25\"", "\"lng\":\"121.5\""));
    }

    @Test
    @Config(shadows = DeviceHost.WebEngine.class)
    public void showBeforeAndAfterPreparedShowsTheDialogAndReportsTheShow() throws Exception {
        IntersititialAD early = new IntersititialAD(activity, "app-1", listener);
        early.showIntersititial();
        // A show before preparation does not display at once. It is carried out when the page is
        // ready.
        assertFalse(listener.has("show"));
        runUntil(() -> listener.has("show"));
        assertTrue(early.dialog.isShowing());

        IntersititialAD late = new IntersititialAD(activity, "app-1", listener);
        prepared(late, 2);
        late.showIntersititial();
        assertTrue(late.dialog.isShowing());
        // Two shows in all, one for each ad. The prefix count would also take in any showFailed.
        assertEquals(2, listener.count("show"));
        // A show is reported three ways: the event post with eventType 0, the stat post and the
        // display tracker.
        runUntil(() -> received("/ad/ssp/1.0/event", "\"eventType\":0", "\"adId\":\"ad-page\"")
                && received("/ad/ssp/1.0/stat", "\"event\":\"show\"", "Interstitial")
                && received("/track/display?adId=ad-page"));
        // the ad is 300x250dp; 80% of the 320x470 screen holds it scaled to its width
        assertEquals(256, early.adContainer.getLayoutParams().width);
        // The width is 0.8 × 320 = 256. The height is 256 × 250 / 300 = 213.3, cut to 213, which
        // fits under 0.8 × 470 = 376.
        assertEquals(213, early.adContainer.getLayoutParams().height);
    }

    @Test
    @Config(shadows = DeviceHost.WebEngine.class)
    public void closeButtonDismissesAndRequestsTheNextAd() throws Exception {
        IntersititialAD ad = prepared();
        ad.showIntersititial();
        // The click must dismiss the dialog, empty the outer container and start the next ad
        // request.
        ad.adContainer.findViewById(140673).performClick();
        // The dismissal runs on the main looper, so it takes effect only after idling.
        ShadowLooper.idleMainLooper();
        assertFalse(ad.dialog.isShowing());
        assertTrue(listener.has("dismiss"));
        assertEquals(0, ad.outerContainer.getChildCount());
        prepared(ad, 2);
        ad.showIntersititial();
        assertTrue(ad.dialog.isShowing());
    }

    @Test
    @Config(shadows = DeviceHost.WebEngine.class)
    public void failedRequestIsRequestedAgainByTheNextShow() throws Exception {
        storeUuid();
        // The server is down and a uuid is stored, so the ad request itself fails and the
        // ConnectException becomes the message.
        server.stop();
        IntersititialAD ad = new IntersititialAD(activity, "app-1", listener);
        runUntil(() -> listener.has("requestFailed java.net.ConnectException"));
        server = DeviceHost.startAdServer();
        ad.showIntersititial();
        runUntil(() -> listener.has("show"));
        // Only one request reached the server: the failed one never arrived, and the show sent the
        // next.
        assertEquals(1, adRequests());
    }

    @Test
    public void pageThatNeverFinishesFailsTheShow() throws Exception {
        IntersititialAD ad = new IntersititialAD(activity, "app-1", listener);
        runUntil(() -> listener.has("request"));
        WebViewClient client = shadowOf(ad.webView).getWebViewClient();
        client.onPageStarted(ad.webView, null, null);
        // A page that finishes with progress 0 does not count as loaded. It is checked again
        // later, and by 5 seconds the show has failed.
        client.onPageFinished(ad.webView, null); // progress 0: checked again later
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // No prepare event was raised before the timeout.
        assertEquals(List.of("request success", "showFailed 页面加载超时"), listener.events);
        ad.showIntersititial();
        // A show after the timeout sends a new ad request.
        runUntil(() -> adRequests() == 2);
    }

    @Test
    public void answerWithoutAdFailsTheRequest() throws Exception {
        // With an empty appKey the answer holds no ad, and this is reported as a parse failure.
        new IntersititialAD(activity, "", listener);
        runUntil(() -> listener.has("requestFailed"));
        assertEquals(List.of("requestFailed json解析失败"), listener.events);
    }

    @Test
    @Config(shadows = DeviceHost.WebEngine.class)
    public void clickOpensWhatTheClickTypeSays() throws Exception {
        IntersititialAD ad = prepared(); // ad-download, clickType 1
        ad.showIntersititial();
        WebView view = ad.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A URL without the click flag is swallowed with no click event.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://other.example/"));
        assertFalse(listener.has("click"));
        // clickType 1 enqueues a DownloadManager request.
        client.shouldOverrideUrlLoading(view, CLICK);
        assertTrue(listener.has("click"));
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        runUntil(() -> received("/ad/ssp/1.0/event", "\"eventType\":1") && received("/track/click?adId=ad-download")
                && received("/ad/ssp/1.0/stat", "\"event\":\"click\""));

        prepared(ad, 2); // the click closed the ad, the next one is ad-page, clickType 2
        ad.showIntersititial();
        shadowOf(ad.webView).getWebViewClient().shouldOverrideUrlLoading(ad.webView, CLICK);
        // clickType 2 opens the page in a BrowserView inside a dialog.
        Dialog browser = ShadowDialog.getLatestDialog();
        assertTrue(browser.isShowing());
        assertTrue(browser.findViewById(android.R.id.content) != null
                && ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0) instanceof BrowserView);

        prepared(ad, 3); // ad-browser, clickType 3
        ad.showIntersititial();
        shadowOf(ad.webView).getWebViewClient().shouldOverrideUrlLoading(ad.webView, CLICK);
        // clickType 3 hands the page to an outside app through ACTION_VIEW.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://ads.example/page/shop.html", intent.getDataString());

        // a server that cannot handle clicks: the page's own link is the download
        prepared(ad, 4);
        ad.showIntersititial();
        ((DownloadUtils) ad.webView.getTag()).setServerSupport(0);
        shadowOf(ad.webView).getWebViewClient().shouldOverrideUrlLoading(ad.webView, "http://cdn.example/game.apk");
        // Each of the four clicks was counted once.
        assertEquals(4, listener.count("click"));
        // Request 1 is the second DownloadManager request; request 0 came from the clickType 1
        // click.
        assertEquals("http://cdn.example/game.apk", shadowOf(shadowOf(dm).getRequest(1)).getUri().toString());
    }

    @Test
    @Config(shadows = DeviceHost.WebEngine.class)
    public void destoryDismissesAndStopsTheAd() throws Exception {
        IntersititialAD ad = prepared();
        ad.showIntersititial();
        WebView view = ad.webView;
        // destory dismisses the dialog, destroys the WebView and clears the field, so a later show
        // throws.
        ad.destory();
        assertFalse(ad.dialog.isShowing());
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertNull(ad.webView);
        assertThrows(RuntimeException.class, ad::showIntersititial);
        // dismiss is still reported. The wait and idle afterwards show that no new ad request
        // follows, unlike after the close button.
        DeviceHost.runUntil(app, 5, () -> listener.has("dismiss"));
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(1, adRequests());
    }
}
