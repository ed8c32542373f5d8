/*
 * Starts a native NV card room through StreamManagerTest's setup and feeds engine events into a
 * NativeEngineEventHandler. It then checks the host callbacks and the SDKReporter monitor events,
 * which are read back from the Robolectric log. The capture report interval is set to 1000 ms.
 * nextReportInterval advances the clock by that amount and idles the monitor thread's looper, so
 * the next report falls due inside the test.
 */
package com.android.streamingengine.StreamManager;

import static com.android.streamingengine.StreamManager.StreamManagerTest.ROOM;
import static com.android.streamingengine.StreamManager.StreamManagerTest.count;
import static com.android.streamingengine.StreamManager.StreamManagerTest.engine;
import static com.android.streamingengine.StreamManager.StreamManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.streamingengine.NativeEngine.NativeEngineEventHandler;
import com.android.streamingengine.NativeEngine.NativeEngineImpl;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Engine events on an NV card room, raised through NativeEngineEventHandler as the native library
 * raises them, seen by the host and the monitor.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeRelayTest {
    /**
     * Reuses the other test class as a helper object. Its JUnit annotations do not run for this
     * class, so setUp and tearDown are called by hand.
     */
    final StreamManagerTest host = new StreamManagerTest();
    StreamNode node;
    NativeEngineEventHandler relay;

    @Before
    public void setUp() {
        host.setUp();
        // Set before start(), and equal to the 1000 ms step that nextReportInterval advances the
        // clock.
        host.config.mCaptureReportInterval = 1000;
        node = host.start();
        // Relays to the same engine as the handler the engine gave the native library.
        relay = new NativeEngineEventHandler((NativeEngineImpl) node.getStreamEngine());
    }

    @After
    public void tearDown() {
        host.tearDown();
    }

    /** The data of the last monitor event of that name that mentions the room. */
    static JSONObject event(String name) throws Exception {
        // Scans the whole log and overwrites on each match, so the last match wins; null if no
        // item matches.
        JSONObject found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDKReporter")) {
            // The quoted room id must appear in the message, which separates this room's events
            // from any other room's.
            if (item.msg.startsWith("event=" + name + " ") && item.msg.contains("\"" + ROOM + "\"")) {
                // The JSON starts right after the six characters of " data=".
                found = new JSONObject(item.msg.substring(item.msg.indexOf(" data=") + 6));
            }
        }
        return found;
    }

    @Test
    public void streamInfoReachesHostAndNextCaptureReport() throws Exception {
        // Two device frames, 33 ms apart: the statistics' period, timed by the wall clock, is not empty.
        waitFor(() -> count(engine(), "pushVideoFrame") > 1);
        // The stats carry codecType 0, yet the report is expected to show capture_type 6, the
        // room's capture, beside the rtt, loss rate and PSNR flag taken from them.
        String stats = "{\"videoStats\":{\"codecType\":0,\"rtt\":40,\"videoLossRate\":0.25,\"isPSNROn\":true}}";
        relay.onStreamInfo(stats);
        // The host sees the stats string unchanged, wrapped under an onLocalStreamStats key.
        assertTrue(host.calls.contains("onStreamInfo[{\"onLocalStreamStats\":" + stats + "}]"));

        nextReportInterval();
        JSONObject m = event("stream_capture_statistics").getJSONObject("metric");
        assertEquals("6 40 0.25 true", m.getInt("capture_type") + " " + m.getInt("rtt") + " "
                + m.getDouble("video_loss_rate") + " " + m.getBoolean("psnr_on"));
    }

    @Test
    public void stoppedRoomIsNoLongerReported() throws Exception {
        nextReportInterval();
        assertNotNull(event("stream_capture_statistics"));
        host.manager.stopRoom(ROOM);
        // Log size at the stop; only items logged after this point are searched.
        long reports = ShadowLog.getLogsForTag("SDKReporter").size();
        // Two intervals, so a report due at either step after the stop would be caught.
        nextReportInterval();
        nextReportInterval();
        assertNull(ShadowLog.getLogsForTag("SDKReporter").stream().skip(reports)
                .filter(i -> i.msg.startsWith("event=stream_capture_statistics ")).findFirst().orElse(null));
    }

    /** Moves the clock on by the report interval and lets the monitor's thread report. */
    static void nextReportInterval() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        // Only the looper whose thread is named MonitorCaptureVideoHelper is idled, so work queued
        // on other threads does not run here.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("MonitorCaptureVideoHelper")) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void userEventsReachHostWithTheRoom() throws Exception {
        // The same user joins twice with different values: both calls reach the host, yet the
        // room's client list holds c1 once.
        relay.onUserJoined("c1", 5);
        relay.onUserJoined("c1", 6);
        // Listed once, so a broadcast reaches the client once.
        assertEquals(List.of("c1"), node.getRoomInfo().mClientUserList);
        relay.onUserLeave("c1", 2);
        // onError is recorded without a room argument, unlike the user events.
        relay.onError(1001);
        assertTrue(node.getRoomInfo().mClientUserList.isEmpty());
        assertTrue(host.calls.containsAll(List.of("onUserJoined[room-1, c1, 5]", "onUserJoined[room-1, c1, 6]",
                "onUserLeave[room-1, c1, 2]", "onError[1001]")));
        // The leave reason 2 and the error code 1001 also reach the monitor's metric fields.
        assertEquals(2, event("stream_user_leave").getJSONObject("metric").getInt("client_user_exit_reason"));
        assertEquals(1001, event("stream_engine_error").getJSONObject("metric").getInt("engine_error_code"));
    }

    @Test
    public void badStreamInfoAndEngineWithoutInitDropped() {
        // Unparseable stats are dropped without a host call.
        relay.onStreamInfo("not json");
        // A relay to a fresh NativeEngineImpl that no room has initialised; its error does not
        // reach this host.
        new NativeEngineEventHandler(new NativeEngineImpl(EngineFactory.EngineType.NATIVE)).onError(1);
        // Summing both counts lets one assertion cover both drops.
        assertEquals(0, count(host.calls, "onStreamInfo") + count(host.calls, "onError"));
    }
}
