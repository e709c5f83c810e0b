package com.galrovel.android.sdk.zplayad;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.AdServer;

/**
 * The host's part under Robolectric, shared by the tests and the example's launcher: what the
 * device and its web engine would do for the library.
 */
public final class DeviceHost {

    private DeviceHost() {
    }

    /** The web engine's stand-in: an ad page loaded into a WebView is reported loaded, at progress 100. */
    @Implements(WebView.class)
    public static class WebEngine extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            // Always 100, so any progress check sees a finished page at once.
            return 100;
        }

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Fires the page-load callbacks inside the load call itself, so the page-finished path
            // runs right away.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    /** The platform's rule (all tests): the cell location needs the granted fine location permission. */
    @Implements(TelephonyManager.class)
    public static class Telephony extends ShadowTelephonyManager {
        @Implementation
        protected CellLocation getCellLocation() {
            // Throws SecurityException unless fine location has been granted, the same as the
            // platform does.
            RuntimeEnvironment.getApplication().enforceCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION, null);
            return super.getCellLocation();
        }
    }

    /** A device with WiFi networks around it and its external storage mounted. */
    public static void prepare(Application app) {
        ScanResult home = new ScanResult();
        home.SSID = "home";
        ScanResult cafe = new ScanResult();
        cafe.SSID = "cafe";
        // Two networks for any code that reads the scan results.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(home, cafe));
        // Mounted, so code that checks for external storage finds it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the stand-in ad server on a free port and points the library's addresses at it. */
    public static AdServer startAdServer() throws IOException {
        // Port 0 lets the server pick a free port.
        AdServer server = AdServer.start(0);
        for (String scheme : new String[] {"http", "https"}) {
            // JVM-wide: every HttpURLConnection in this process, http and https, goes through the
            // local server.
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.port()));
        }
        return server;
    }

    /**
     * Runs the main looper, and the services the library starts, until done says so; fails after
     * the given seconds.
     */
    @SuppressWarnings("unchecked")
    public static void runUntil(Application app, int seconds, BooleanSupplier done) throws Exception {
        // Multiplied as a long. For example, 60 s gives 60000 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            // Checked before every pass, and the body always runs once before done is first asked.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + seconds + " s");
            }
            // Robolectric does not run started services by itself, so each queued start is run
            // here by hand.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
                Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // startId is always 1, so ADEventReport's stopSelf(startId) matches the latest
                // start.
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
            // Runs the work posted to the main thread, such as AdRequest callbacks posted from
            // worker threads.
            shadowOf(Looper.getMainLooper()).idle();
            // Gives worker threads time to move forward between passes.
            Thread.sleep(20);
        } while (!done.getAsBoolean());
    }
}
