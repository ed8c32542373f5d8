/*
 * Starts a room through the fixture and drives StreamNode the way a host would. It checks the
 * effect on the fake RTC engine's encoder configuration, on the calls recorded for the host, and
 * on log lines written under the capture, RTCRoom and RTCVideo tags. logs collects the messages of
 * one tag from Robolectric's log shadow.
 */
package com.android.streamingengine.StreamManager;

import static com.android.streamingengine.StreamManager.StreamManagerTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.VideoStreamDescription;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** What the host does to a running room through StreamManager.getStreamNode, on the RTC engine. */
@RunWith(RobolectricTestRunner.class)
public class HostControlTest extends RtcRoomFixture {

    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void oversizeCropsEncoderAndCaptureToItsAspect() {
        config.mCropMode = true;
        StreamNode node = start();
        VideoStreamDescription before = engine.mRtcVideo.encoderConfig.get(0);
        // A 1000x1000 oversize is square, so in crop mode the encoder becomes a square of its
        // former shorter side.
        node.changeOversize(1000, 1000);
        VideoStreamDescription after = engine.mRtcVideo.encoderConfig.get(0);
        int side = Math.min(before.width, before.height);
        assertEquals(side + "x" + side, after.width + "x" + after.height);
        assertTrue(logs("SurfaceTextureToYUVCapture").contains("Change oversize to [1000x1000] scaleMode 1 lockOrientation true"));
    }

    @Test
    public void resolutionGoesToTheCapture() {
        start().updateResolution(640, 360);
        // The resolution change runs on the capture's own looper thread, which has to be idled
        // before its log line exists.
        ShadowLooper.getAllLoopers().stream().filter(l -> l.getThread().isAlive()
                && l.getThread().getName().equals("RenderTextureCaptureThread")).forEach(l -> shadowOf(l).idle());
        assertTrue(logs("SurfaceTextureToYUVCapture").contains("reInitText2YUV updateResolution width 640 height 360 cropMode 0"));
    }

    @Test
    public void tokenAboutToExpireIsToldAndRenewedInTheRoom() {
        StreamNode node = start();
        room().onTokenWillExpire();
        assertTrue(calls.contains("onTokenWillExpire[]"));
        // The renewed token is accepted with result 0 and passed to the room.
        assertEquals(0, node.refreshToken("tok-2"));
        assertTrue(logs("RTCRoom").contains("renewToken " + ROOM));
    }

    @Test
    public void publishGoesToTheRoomForBothStreams() {
        start().publish(false);
        assertTrue(logs("RTCRoom").contains("publishStream BOTH false"));
    }

    @Test
    public void broadcastReachesEachClientStillInTheRoomOnce() throws Exception {
        StreamNode node = start();
        // client-2 joins twice and client-1 leaves, so the broadcast goes out once, to client-2
        // only.
        for (String uid : new String[]{"client-1", "client-2", "client-2"}) {
            room().onUserJoined(new UserInfo(uid), 0);
        }
        room().onUserLeave("client-1", 0);
        node.sendToClient(60, new JSONObject("{\"a\":1}"));
        assertEquals("[send #1 to client-2: {\"a\":1}]",
                logs("RTCRoom").stream().filter(l -> l.startsWith("send #")).collect(Collectors.toList()).toString());
    }

    @Test
    public void appSeiRidesOnceOnTheNextFrameOrGoesStraightToTheHostsEngine() {
        config.mExCaptureType = 2; // the encoder capture
        StreamNode node = start();
        node.setAppSei("level-3");
        node.onFrameAvailable(h264Frame());
        // The app SEI rides on one frame only: the frame after it is pushed with just the IDR's
        // bytes.
        assertTrue(lastPayload(), lastPayload().contains("\"sei_info\":\"level-3\""));
        node.onFrameAvailable(h264Frame());
        assertEquals(IDR.length, engine.mRtcVideo.lastEncodedFrame.buffer.remaining());

        // A room started this way through the manager sends the app SEI straight through the RTC
        // video engine; level-3 is the 7 bytes in the log line.
        assertTrue(manager.startRoom(config, new RoomInfo("host-room", "tok", "host", "app"), true, false));
        manager.getStreamNode("host-room").setAppSei("level-3");
        manager.stopRoom("host-room");
        assertTrue(logs("RTCVideo").contains("sendSEIMessage 7 bytes x1"));
    }

    @Test
    public void appLaunchedWhileMutedWaitsForAFrameThatIsNotBlack() {
        // Muted, with the push of black frames disabled, the app launch waits for a frame that is
        // not black. A frame of luma 0 does not count, the first frame of 128 reports
        // onFirstNoBlackFrame, and the next one does not report it again.
        config.mDisablePushBlackFrame = true;
        StreamNode node = start();
        node.muteStream(true);
        node.onAppLaunched("com.game");
        node.onFrameAvailable(nv12(0));
        assertEquals(0, count(calls, "onFirstNoBlackFrame"));
        node.onFrameAvailable(nv12(128));
        node.onFrameAvailable(nv12(128));
        assertEquals(1, count(calls, "onFirstNoBlackFrame"));
    }

    @Test
    public void dumpNamesTheRoomAndItsClarities() {
        StringWriter out = new StringWriter();
        start().dump(new PrintWriter(out));
        // The dump starts with the room id and includes the mClarityInfosLand list.
        assertTrue(out.toString(), out.toString().startsWith("==>start dump stream node room:" + ROOM));
        assertTrue(out.toString().contains("mClarityInfosLand:"));
    }
}
