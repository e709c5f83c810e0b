package com.galrovel.android.sdk.zplayad;

import android.app.Activity;
import android.app.Application;

import com.galrovel.android.sdk.zplayad.ads.intersititial.IntersititialADListener;
import com.galrovel.android.sdk.zplayad.ads.splash.SplashADListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.AdServer;

/** An app's Activity on a prepared device, with the stand-in ad server running. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    protected Application app;
    protected Activity activity;
    protected AdServer server;
    /**
     * One recorder per test, shared by every ad the test builds, so events from several ads land
     * in one list in the order they were raised.
     */
    protected final Recorder listener = new Recorder();

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The device is prepared before the server starts and before the Activity is built, so the
        // Activity and the SDK find that setup in place when they start.
        DeviceHost.prepare(app);
        server = DeviceHost.startAdServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        // Tests that restart the server reassign this field, so this stops the latest server.
        server.stop();
    }

    protected void runUntil(BooleanSupplier done) throws Exception {
        // Every wait in the tests goes through here and shares this one limit of 20.
        DeviceHost.runUntil(app, 20, done);
    }

    /** Whether the stand-in received a request containing all the parts. */
    protected boolean received(String... parts) {
        // All parts must be found in the same request; parts spread over two requests do not
        // match. With no parts, any received request matches.
        return server.requests().stream().anyMatch(r -> {
            for (String part : parts) {
                if (!r.contains(part)) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The app's listener: records each event as "name msg". */
    public static final class Recorder implements IntersititialADListener, SplashADListener {
        /**
         * Copy-on-write, so events can be added from other threads while the test thread streams
         * over the list.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        public boolean has(String event) {
            // A prefix match: has("show") is also true after "showFailed ...", and has("request")
            // after "requestFailed ...".
            return events.stream().anyMatch(e -> e.startsWith(event));
        }

        public long count(String event) {
            return events.stream().filter(e -> e.startsWith(event)).count();
        }

        public void onIntersititialRequest(String msg) { events.add("request " + msg); }
        public void onIntersititialRequestFailed(String msg) { events.add("requestFailed " + msg); }
        public void onIntersititialPrepare(String msg) { events.add("prepare " + msg); }
        public void onIntersititialShow(String msg) { events.add("show " + msg); }
        public void onIntersititialShowFailed(String msg) { events.add("showFailed " + msg); }
        public void onIntersititialClick() { events.add("click"); }
        public void onIntersititialDismiss() { events.add("dismiss"); }
        /**
         * Splash and interstitial events share the names "show" and "click", so each test reads
         * them for the one ad type it builds.
         */
        public void onSplashShow() { events.add("show"); }
        public void onSplashClick() { events.add("click"); }
        public void onSplashClose() { events.add("close"); }
        public void onSplashFailed(String msg) { events.add("failed " + msg); }
    }
}
