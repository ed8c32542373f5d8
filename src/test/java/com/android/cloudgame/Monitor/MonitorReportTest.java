/*
 * Checks how monitor events are packed before they reach the reporter, by parsing the JSON each
 * event leaves in the SDKReporter log. Common fields such as ids, aid, time and elapsed totals sit
 * beside a metric object holding the event's own fields. The tests cover the engine helper's
 * timing from SDK start and from engine init, the app helper skipping launches before init, and
 * MonitorEvent dropping a NaN metric while letting reserved keys override extras.
 */
package com.android.cloudgame.Monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

// Instrumented so that System.currentTimeMillis in the helpers follows Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.android.cloudgame.Monitor")
public class MonitorReportTest {

    /** The data of the last event of that name the reporter stand-in logged, or null. */
    static JSONObject lastEvent(String name) throws Exception {
        JSONObject found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDKReporter")) {
            // Matches only priority 5 events; a later event with the same name replaces an earlier
            // match, so the last one wins.
            if (item.msg.startsWith("event=" + name + " priority=5 ")) {
                found = new JSONObject(item.msg.substring(item.msg.indexOf(" data=") + 6));
            }
        }
        return found;
    }

    @Test
    public void engineEventReachesReporterPacked() throws Exception {
        MonitorEngineHelper.reset();
        SystemClock.sleep(5000);
        long t0 = ShadowSystem.currentTimeMillis();
        // The SDK start time is given as 3000 ms before t0.
        MonitorEngineHelper.initStreamSDK(Map.of("pod_id", "p1"), t0 - 3000);
        MonitorEngineHelper.initStreamEngine("app1", "room1", "pod-user");
        SystemClock.sleep(500);
        MonitorEngineHelper.reportStreamClientUserJoined("room1", "c1");

        JSONObject e = lastEvent("stream_user_joined");
        assertEquals("p1", e.getString("pod_id"));
        // 3000 ms before t0 plus the 500 ms slept gives a total of 3500.
        assertEquals(3500, e.getLong("totol_elaesped"));
        assertEquals("2411", e.getString("aid"));
        // The event time is the clock at the moment of reporting, t0 + 500.
        assertEquals(t0 + 500, e.getLong("time"));
        assertEquals(0, e.getJSONObject("category").length());
        JSONObject metric = e.getJSONObject("metric");
        assertEquals("app1", metric.getString("engine_appp_id"));
        assertEquals("room1", metric.getString("engine_room_id"));
        assertEquals("pod-user", metric.getString("pod_user_id"));
        assertEquals("c1", metric.getString("client_user_id"));
        // The engine's elapsed value counts only from initStreamEngine, 500 ms before the event.
        assertEquals(500, metric.getLong("engine_elaesped"));

        // An event with no extra is still pushed, with its own fields.
        MonitorSdkManager.inst().onEvent("no_extra", null, null, null, 7);
        assertEquals(7, lastEvent("no_extra").getLong("time"));
    }

    @Test
    public void appLaunchedSkippedBeforeInitAndTimedFromAppStart() throws Exception {
        MonitoAppHelper.reset();
        MonitoAppHelper.reportAppLaunched();
        // Before initAppSDK, nothing is logged.
        assertNull(lastEvent("app_launched"));

        MonitoAppHelper.initAppSDK(Map.of("game_id", "g1"), 0);
        MonitoAppHelper.reportAppLaunched();
        // Before reportAppStart is called, elapsed is 0.
        assertEquals(0, lastEvent("app_launched").getLong("elapsed"));

        MonitoAppHelper.reportAppStart(7);
        SystemClock.sleep(3500);
        MonitoAppHelper.reportAppLaunched();
        JSONObject e = lastEvent("app_launched");
        // After reportAppStart, elapsed counts from that call: 3500 ms slept.
        assertEquals(3500, e.getLong("elapsed"));
        assertEquals(3500, e.getLong("totol_elaesped"));
        assertEquals("g1", e.getString("game_id"));
        assertEquals(7, lastEvent("app_start").getLong("elapsed"));
    }

    @Test
    public void badValueDroppedAndReservedKeysWin() throws Exception {
        long now = ShadowSystem.currentTimeMillis();
        MonitorEvent.create("e1").putMetric("nan", Double.NaN).putMetric("ok", 1)
                .putExtra("aid", "x").flush(0);
        JSONObject e = lastEvent("e1");
        assertFalse(e.getJSONObject("metric").has("nan"));
        assertEquals(1, e.getJSONObject("metric").getInt("ok"));
        // The reserved aid value overrides the extra's "x".
        assertEquals("2411", e.getString("aid"));
        assertEquals(now, e.getLong("time"));
    }
}
