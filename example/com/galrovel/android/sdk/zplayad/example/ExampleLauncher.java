package com.galrovel.android.sdk.zplayad.example;

import android.app.Application;

import com.galrovel.android.sdk.zplayad.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs ExampleActivity under Robolectric, with the host's part (WiFi list, storage, the web
 * engine's page-load report, the services the library starts), until the splash has closed and
 * the interstitial has shown. The ad server's addresses go through -Dhttps.proxyHost/-Dhttps.proxyPort
 * (and the http ones for the trackers).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.WebEngine.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        // Sends the library's Logger output (Log.d and Log.e) to the console.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        DeviceHost.prepare(app);
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        final ExampleActivity activity = controller.get();
        // The trailing space matters: without it, "onIntersititialShowFailed ..." would also
        // match.
        DeviceHost.runUntil(app, 60, () -> activity.events.stream().anyMatch(e -> e.startsWith("onIntersititialShow ")));
        // the show event and stat go out after the show: let them reach the ad server
        final long until = System.currentTimeMillis() + 2000;
        // Waits 2 s of wall time, with a 5 s limit, while the looper and the started services keep
        // running.
        DeviceHost.runUntil(app, 5, () -> System.currentTimeMillis() > until);
        // destroy() runs onDestroy, which destroys both ads.
        controller.pause().stop().destroy();
    }
}
