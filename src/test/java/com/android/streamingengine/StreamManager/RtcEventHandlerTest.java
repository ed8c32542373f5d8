/*
 * Feeds IRTCRoomEventHandler callbacks into an RtcEventHandler whose node handler is a proxy
 * recording each call's name and arguments. Join results take elapsed and join_type from the
 * extraInfo JSON, with 0 for anything missing, null or unparseable. Local stream stats become one
 * onStreamInfo JSON that adds the targets given to setTargetInfo.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.type.LocalAudioStats;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.type.LocalVideoStats;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RTC event adaptation: join results from extraInfo, and the local stats JSON. */
@RunWith(RobolectricTestRunner.class)
public class RtcEventHandlerTest {
    private final List<String> calls = new ArrayList<>();
    private final RtcEventHandler handler = new RtcEventHandler((IStreamNodeEventHandler) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{IStreamNodeEventHandler.class},
            (proxy, method, args) -> {
                calls.add(method.getName() + Arrays.toString(args));
                return null;
            }));
    /**
     * Taken from the handler built just above; field initialisers run in order, so handler is
     * already set.
     */
    private final IRTCRoomEventHandler room = handler.getRoomEventHandler();

    @Test
    public void joinResultTakesElapsedAndJoinTypeFromExtraInfo() {
        // Valid extraInfo gives result 0, join type 1 and elapsed 120.
        room.onRoomStateChanged("r1", "pod", 0, "{\"elapsed\":120,\"join_type\":1}");
        // An elapsed of null gives 0, while join_type 1 is still read.
        room.onRoomStateChanged("r1", "pod", 0, "{\"elapsed\":null,\"join_type\":1}");
        // Bad JSON keeps the result -1, but both extra fields fall back to 0.
        room.onRoomStateChanged("r1", "pod", -1, "{not json");
        room.onRoomStateChanged("r1", "pod", 0, null);
        assertEquals(Arrays.asList("onJoinRoomResult[r1, pod, 0, 1, 120]", "onJoinRoomResult[r1, pod, 0, 1, 0]",
                "onJoinRoomResult[r1, pod, -1, 0, 0]", "onJoinRoomResult[r1, pod, 0, 0, 0]"), calls);
    }

    @Test
    public void localStreamStatsBecomeStreamInfoWithTheTargets() throws Exception {
        // 3000 and 60 come out as targetKBitrate and targetFrameRate inside videoStats.
        handler.setTargetInfo(3000, 60);
        LocalStreamStats stats = new LocalStreamStats();
        stats.audioStats = new LocalAudioStats();
        stats.audioStats.numChannels = 2;
        stats.audioStats.sentSampleRate = 48000;
        stats.videoStats = new LocalVideoStats();
        stats.videoStats.codecType = 1;
        stats.videoStats.rtt = 35;
        room.onLocalStreamStats(stats);
        // Null stats, and then stats without videoStats, produce no call, so only the first of the
        // three reports becomes onStreamInfo.
        room.onLocalStreamStats(null);
        stats.videoStats = null;
        room.onLocalStreamStats(stats);

        assertEquals(1, calls.size());
        String call = calls.get(0);
        assertTrue(call, call.startsWith("onStreamInfo["));
        // 13 is the length of "onStreamInfo[", and the closing bracket is cut off the end.
        JSONObject json = new JSONObject(call.substring(13, call.length() - 1)).getJSONObject("onLocalStreamStats");
        JSONObject video = json.getJSONObject("videoStats");
        assertEquals(3000, video.getInt("targetKBitrate"));
        assertEquals(60, video.getInt("targetFrameRate"));
        assertEquals(1, video.getInt("codecType"));
        assertEquals(35, video.getInt("rtt"));
        assertEquals(2, json.getJSONObject("audioStats").getInt("numChannels"));
        assertEquals(48000, json.getJSONObject("audioStats").getInt("sentSampleRate"));
    }
}
