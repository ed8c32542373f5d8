/*
 * Feeds players' text and binary messages into the RTC room callbacks the fixture exposes and
 * checks what StreamNode does with each. Clarity and streaming-parameter requests get replies on
 * the room. Net and touch-delay tests put SEI data on the next encoded frame. Op 257 events go to
 * host callbacks, and other ops are forwarded to the host. Encoder changes are read from the fake
 * RTC video engine's latest encoder configuration.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bytedance.datachannelpb.MessageData;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.VideoStreamDescription;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Players' control messages arriving through the RTC room and the replies the node sends back. */
@RunWith(RobolectricTestRunner.class)
public class ControlMessageTest extends RtcRoomFixture {

    /**
     * Sends a text message as client-1 and runs the manager's loopers so the reply is posted. It
     * then checks that the reply went back to that same user and parses it.
     */
    private JSONObject ask(String message) throws Exception {
        room().onUserMessageReceived("client-1", message);
        idleManagerLoopers();
        assertEquals("client-1", engine.mRtcRoom.lastMessageUid);
        return new JSONObject(engine.mRtcRoom.lastMessage);
    }

    @Test
    public void clarityIdGetsCommand20Reply() throws Exception {
        start();
        room().onUserJoined(new UserInfo("client-1"), 0);
        // Here event_data is itself a JSON string, hence the double escaping.
        JSONObject reply = ask("{\"op_type\":20,\"event_data\":\"{\\\"clarity\\\":3}\"}");
        assertEquals(20, reply.getInt("command"));
        assertEquals(0, reply.getJSONObject("data").getInt("result"));
        assertEquals(3, reply.getJSONObject("data").getInt("current"));
        // Clarity 3 sets the encoder maximum to 6400 kbps.
        assertEquals(6400, engine.mRtcVideo.encoderConfig.get(0).maxKbps);
    }

    @Test
    public void streamingParametersRejectNegativeValuesAndApplyGoodOnes() throws Exception {
        start();
        room().onUserJoined(new UserInfo("client-1"), 0);
        List<VideoStreamDescription> before = engine.mRtcVideo.encoderConfig;
        JSONObject reply = ask("{\"op_type\":50,\"event_data\":{\"width\":-1,\"height\":720,\"frameRate\":30,\"maxKbps\":3000,\"minKbps\":0}}");
        // A negative width is answered with result 2 alone, and assertSame shows that the encoder
        // configuration was not even replaced.
        assertEquals("{\"command\":50,\"data\":{\"result\":2}}", reply.toString());
        assertSame(before, engine.mRtcVideo.encoderConfig);

        reply = ask("{\"op_type\":50,\"event_data\":{\"width\":1280,\"height\":720,\"frameRate\":30,\"maxKbps\":3000,\"minKbps\":0}}");
        JSONObject data = reply.getJSONObject("data");
        assertEquals(0, data.getInt("result"));
        VideoStreamDescription applied = engine.mRtcVideo.encoderConfig.get(0);
        // The reply reports the applied size, and only its area is pinned below, so either
        // orientation of 1280x720 passes.
        assertEquals(applied.width + "x" + applied.height + " 30 3000", data.getInt("width") + "x" + data.getInt("height")
                + " " + data.getInt("frame_rate") + " " + data.getInt("max_kbps"));
        assertEquals(1280 * 720, applied.width * applied.height);
    }

    @Test
    public void netTestSentAsBinaryMessagePutsItsSeiOnTheNextFrame() {
        config.mExCaptureType = 2; // the encoder capture
        StreamNode node = start();
        // MessageData encodes the JSON into the binary form the room delivers.
        byte[] message = MessageData.fromJson("{\"op_type\":256,\"event_data\":\"{\\\"check_seq\\\":42}\"}");
        room().onUserBinaryMessageReceived("client-1", ByteBuffer.wrap(message));
        // The binary message is also passed on to the host callbacks with its room and user.
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("onUserBinaryMessageReceived[room-rtc, client-1, ")));
        node.onFrameAvailable(h264Frame());
        // The net test's check_seq appears in the SEI payload of the next frame.
        assertTrue(lastPayload(), lastPayload().contains("\"check_seq\":42"));
    }

    @Test
    public void touchCheckIdsRideOnceOnTheNextFrameWithoutADelayTestAndStillReachTheHost() {
        config.mExCaptureType = 2; // the encoder capture
        StreamNode node = start();
        String touch = "{\"op_type\":0,\"extra_data\":{\"check_id\":7}}";
        room().onUserMessageReceived("client-1", touch);
        // A second touch, this one with check_id 9.
        room().onUserMessageReceived("client-1", touch.replace('7', '9'));
        node.onFrameAvailable(h264Frame());
        // Both touches are folded into one range, 7 to 9, on the next frame; the frame after it
        // carries none.
        assertTrue(lastPayload(), lastPayload().contains("\"has_touch_delay\":true,\"min_check_id\":7,\"max_check_id\":9"));
        node.onFrameAvailable(h264Frame());
        assertFalse(lastPayload(), lastPayload().contains("check_id"));
        // The touch message itself still reaches the host unchanged.
        assertTrue(calls.contains("onUserMessageReceived[room-rtc, client-1, " + touch + "]"));
    }

    @Test
    public void hostEventsGoToTheirCallbacksAndH265StatsRescaleTheEncoder() {
        // With a 50 percent H.265 setting, stats whose codecType is 2 halve the encoder's maximum
        // kbps.
        config.mH265BitratePer = 50;
        start();
        int kbps = engine.mRtcVideo.encoderConfig.get(0).maxKbps;
        String stats = "{\"onLocalStreamStats\":{\"videoStats\":{\"codecType\":2}}}";
        room().onUserMessageReceived("client-1", "{\"op_type\":257,\"event\":{\"event_name\":\"first_frame_pushed\"}}");
        room().onUserMessageReceived("client-1", "{\"op_type\":257,\"event\":{\"event_name\":\"OnLocalStreamStats\",\"event_data\":" + stats + "}}");
        assertEquals(1, StreamManagerTest.count(calls, "onFirstVideoFramePushed"));
        assertTrue(calls.toString(), calls.contains("onStreamInfo[" + stats + "]"));
        assertEquals(kbps / 2, engine.mRtcVideo.encoderConfig.get(0).maxKbps);
        // Op 257 events go only to their own callbacks, not to onUserMessageReceived.
        assertEquals(0, StreamManagerTest.count(calls, "onUserMessageReceived"));
    }

    @Test
    public void otherOpsGoToTheHostButMessagesWithoutOpTypeDoNot() {
        start();
        // A message without op_type and one that is not JSON are dropped; only the op 1 message is
        // forwarded.
        for (String message : new String[]{"{\"event_data\":1}", "not json", "{\"op_type\":1}"}) {
            room().onUserMessageReceived("client-1", message);
        }
        assertEquals("[onUserMessageReceived[room-rtc, client-1, {\"op_type\":1}]]", calls.stream()
                .filter(c -> c.startsWith("onUserMessageReceived")).collect(Collectors.toList()).toString());
    }
}
