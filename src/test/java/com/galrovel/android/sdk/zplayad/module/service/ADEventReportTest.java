package com.galrovel.android.sdk.zplayad.module.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galrovel.android.sdk.zplayad.HostTest;
import com.galrovel.android.sdk.zplayad.entity.AdEventEntity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class ADEventReportTest extends HostTest {

    @Test
    public void postsTheEventAndCallsTheTrackerThatFits() throws Exception {
        List<ADEventReport> services = new ArrayList<>();
        // Each type posts an event. Type 0 also calls the display tracker, type 1 the click
        // tracker, and type 2 neither.
        for (int type : new int[] { 0, 1, 2 }) {
            AdEventEntity event = new AdEventEntity("app-1", "uuid-1", "req-" + type, "ad-1", type, 1, 9999, 1,
                    "init-1", "back-1", "http://ads.example/track/display?t=" + type, "http://ads.example/track/click?t=" + type);
            Intent intent = new Intent(app, ADEventReport.class).putExtra("entity", event);
            services.add(Robolectric.buildService(ADEventReport.class, intent).create().startCommand(0, 1).get());
        }
        // Each service stops itself once its work is done, and that is the signal waited on.
        runUntil(() -> services.stream().allMatch(s -> shadowOf(s).isStoppedBySelf()));
        assertTrue(received("/ad/ssp/1.0/event", "\"appKey\":\"app-1\"", "\"uuid\":\"uuid-1\"", "\"requestId\":\"req-1\"",
                "\"adId\":\"ad-1\"", "\"eventType\":1", "\"initBackData\":\"init-1\"", "\"requestBackData\":\"back-1\""));
        // One event post for each service, three in all.
        assertEquals(3, server.requests().stream().filter(r -> r.startsWith("/ad/ssp/1.0/event")).count());
        assertTrue(received("/track/display?t=0"));
        assertTrue(received("/track/click?t=1"));
        assertFalse(received("/track/click?t=0"));
        assertFalse(received("/track/display?t=1"));
        assertFalse(received("t=2"));
    }
}
