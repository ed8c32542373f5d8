/*
 * Starts rooms on the default config through RtcRoomFixture and inspects the RtcEngineImpl it
 * records. That engine's mRtcVideo keeps the last raw and encoded frames pushed, and the RTCVideo
 * log counts raw pushes. The tests cover join and leave callbacks, the NV12 plane layout and the
 * dropping of black frames. They also cover resending the last frame after 50 ms, and an H.264
 * path that puts delay-test data in front of a frame when a client asks.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.ss.bytertc.engine.data.VideoCodecType;
import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.video.VideoFrame;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/** The RTC engine as the host uses it: join and leave, and the frames the node pushes. */
@RunWith(RobolectricTestRunner.class)
public class RtcEngineTest extends RtcRoomFixture {

    @Test
    public void defaultConfigJoinsAndLeavesThroughTheRtcEngine() {
        start();
        assertTrue(calls.toString(), calls.contains("onJoinRoomResult[room-rtc, pod-user, 0, 0, 0]"));
        // Kept before stopping, because the test then checks that leaving cleared its mRtcVideo.
        RtcEngineImpl joined = engine;
        manager.stopRoom(ROOM);
        assertTrue(calls.contains("onLeaveRoom[]"));
        assertNull(joined.mRtcVideo);
    }

    @Test
    public void nv12FrameReachesTheEngineAsYAndUvPlanes() {
        start().onFrameAvailable(nv12(7));

        VideoFrame pushed = engine.mRtcVideo.lastVideoFrame;
        assertEquals(VideoPixelFormat.NV12, pushed.getPixelFormat());
        assertEquals(2, pushed.getNumberOfPlanes());
        // For a 64x32 frame the Y plane holds 2048 bytes and the interleaved UV plane half that,
        // 1024, with the same 64-byte stride.
        assertEquals(64 * 32, pushed.getPlaneData(0).remaining());
        assertEquals(64 * 32 / 2, pushed.getPlaneData(1).remaining());
        assertEquals(7, pushed.getPlaneData(0).get(0));
        // nv12 fills chroma with 128, which reads back as a signed byte and so is compared as
        // (byte) 128.
        assertEquals((byte) 128, pushed.getPlaneData(1).get(0));
        assertEquals(64, pushed.getPlaneStride(1));
        assertTrue(calls.contains("onFirstVideoFrameSend[pod-user]"));
    }

    @Test
    public void blackFramesDroppedUntilFirstGoodFrame() {
        config.mDisablePushBlackFrame = true;
        StreamNode node = start();
        // A luma 0 frame that comes before any good frame is dropped, so nothing is pushed.
        node.onFrameAvailable(nv12(0));
        assertEquals(0, pushed());
        node.onFrameAvailable(nv12(128));
        // Once a luma 128 frame has passed, a later black frame is pushed too, giving 2 pushes.
        node.onFrameAvailable(nv12(0));
        assertEquals(2, pushed());
    }

    @Test
    public void screenCaptureChecksEachFrameAndDropsTheConvertersBlackFrames() {
        config.mDisablePushBlackFrame = true;
        StreamNode node = start();
        // Each screen frame is posted and then awaited by its log line before the next is posted,
        // so the count of ignore messages grows by one per frame.
        for (int i = 1; i <= 3; i++) {
            postScreenFrame(node);
            int frames = i;
            StreamManagerTest.waitFor(() -> ShadowLog.getLogsForTag("StreamNode[" + ROOM + "]").stream()
                    .filter(l -> l.msg.equals("onFrameAvailable ignore black frame")).count() == frames);
        }
        // The screen converter's frames are all judged black here, so none reach the engine.
        assertEquals(0, pushed());
    }

    @Test
    public void lastFrameResentAfter50msWithoutNewFrame() {
        start().onFrameAvailable(nv12(128));
        // 49 ms after the frame nothing is due on the StreamManager looper. One more millisecond
        // reaches 50 ms and the resend runs, making 2 pushes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(49));
        idleManagerLoopers();
        assertEquals(1, pushed());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        idleManagerLoopers();
        assertEquals(2, pushed());
    }

    @Test
    public void h264FrameReachesTheEngineWithTheDelayTestSeiInFront() {
        config.mExCaptureType = 2; // the encoder capture
        StreamNode node = start();
        GameVideoFrame frame = h264Frame();
        node.onFrameAvailable(frame);
        // The same ByteBuffer instance: the first encoded frame reaches the engine without a new
        // buffer.
        assertSame(frame.buffer, engine.mRtcVideo.lastEncodedFrame.buffer);
        assertEquals(VideoCodecType.VIDEO_CODEC_TYPE_H264, engine.mRtcVideo.lastEncodedFrame.codecType);

        // op_type 255 with frames 1 and check_id d7 asks for one frame to carry the delay-test
        // data.
        room().onUserMessageReceived("c1", "{\"op_type\":255,\"event_data\":\"{\\\"frames\\\":1,\\\"check_id\\\":\\\"d7\\\"}\"}");
        node.onFrameAvailable(h264Frame());
        // Read as ISO-8859-1 so that each byte maps to one char and the IDR bytes can be matched
        // at the end.
        String payload = lastPayload();
        assertTrue(payload, payload.contains("\"check_id\":\"d7\""));
        assertTrue(payload.endsWith(new String(IDR, StandardCharsets.ISO_8859_1)));
        // frames was 1, so the next frame is back to the bare IDR length of 7 bytes.
        node.onFrameAvailable(h264Frame());
        assertEquals(IDR.length, engine.mRtcVideo.lastEncodedFrame.buffer.remaining());
    }
}
