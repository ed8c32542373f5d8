/*
 * Drives StreamManager as a host would for an NV card room and checks both sides. Host callbacks
 * are recorded by a proxy, and native engine calls are read back from log lines tagged
 * native_engine. start() waits until a join result arrives. waitFor polls every 10 ms for up to 3
 * s because capture and engine work run on other threads. ROOM, engine, count and waitFor are also
 * used statically by NativeEngineInitTest and NativeRelayTest.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * A host driving StreamManager: one main room on an NV card (capture 6) with the native engine
 * stand-in, whose calls are read from its log.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamManagerTest {
    static final String ROOM = "room-1";

    /**
     * CopyOnWriteArrayList, so callbacks on other threads can append while waitFor reads the list
     * from the test thread.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    StreamManager manager;
    StreamingConfig config = new StreamingConfig();

    @Before
    public void setUp() {
        // Each callback is stored as its name plus Arrays.toString of its arguments, or [] when
        // there are none.
        manager = new StreamManager(RuntimeEnvironment.getApplication(), (IStreamManagerEventHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IStreamManagerEventHandler.class}, (p, m, a) -> {
                    calls.add(m.getName() + (a == null ? "[]" : Arrays.toString(a)));
                    return null;
                }));
        // These four fields select the NV card path; tests change further fields before calling
        // start.
        config.mIsNvCard = true;
        config.mBoardCard2Gen = false;
        config.mAudioInnerCapture = false;
        config.mPodId = "p1";
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that already stopped the room themselves.
        manager.stopRoom(ROOM);
    }

    StreamNode start() {
        assertTrue(manager.startRoom(config, new RoomInfo(ROOM, "tok", "pod-user", "app"), false, true));
        // Waits until exactly one onJoinRoomResult is recorded; a second start after calls.clear()
        // waits for the new one.
        waitFor(() -> count(calls, "onJoinRoomResult") == 1);
        return manager.getStreamNode(ROOM);
    }

    static List<String> engine() {
        // Messages of every native_engine log item so far, in logging order.
        return ShadowLog.getLogsForTag("native_engine").stream().map(i -> i.msg).collect(Collectors.toList());
    }

    static long count(List<String> lines, String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).count();
    }

    static void waitFor(BooleanSupplier condition) {
        // A 3000 ms wall-clock deadline. The condition is checked before each 10 ms sleep, and the
        // test fails with "timed out" once the deadline has passed.
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void startAndStopRoom() {
        start();
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("onJoinRoomResult[room-1, pod-user, 0, 0, ")));
        assertTrue(engine().contains("joinRoom room=room-1 user=pod-user publish=1"));
        // unint is how the engine's teardown call is logged; it must not appear before the stop.
        assertFalse(engine().contains("unint"));

        manager.stopRoom(ROOM);
        // After stopRoom the manager no longer returns a node for the room.
        assertNull(manager.getStreamNode(ROOM));
        assertTrue(engine().containsAll(Arrays.asList("leaveRoom", "unint", "capture stop")));
        assertTrue(calls.contains("onLeaveRoom[]"));
    }

    /** A node whose engine never started still stops the capture its init started. */
    @Test
    public void destroyWithoutEngineStopsCapture() {
        // Built directly on the main looper instead of through startRoom, so only init runs; the
        // log then shows the capture it started.
        StreamNode node = new StreamNode(new Handler(Looper.getMainLooper()), manager, false);
        node.init(RuntimeEnvironment.getApplication(), config, new RoomInfo("room-3", "tok", "pod-user", "app"), false);
        assertTrue(engine().contains("capture start"));
        node.destroyStreamingEngine();
        assertTrue(engine().contains("capture stop"));
    }

    /** The config's clarity list outlives its room, and a type with no capture still streams. */
    @Test
    public void stopKeepsConfigClaritiesAndNoCaptureTypeStarts() {
        // The list handed to config must still hold its one entry after the room stops.
        config.mClarityInfoList = List.of(new ClarityInfo(1, "", 720, 1280, 30, 3000));
        start();
        manager.stopRoom(ROOM);
        assertEquals(1, config.mClarityInfoList.size());
        // Capture type 2 comes from the property; after calls.clear(), start's wait sees the new
        // join as the only one.
        ShadowSystemProperties.override("debug.capture.type", "2");
        calls.clear();
        start();
    }

    @Test
    public void deviceFramesReachEngine() {
        start();
        // Polls until device capture has produced at least one push logged with these fields.
        waitFor(() -> engine().stream().anyMatch(l -> l.startsWith("pushVideoFrame ")
                && l.contains(" format=0 ") && l.contains(" cuArray=set buffer=0 ")));
    }

    @Test
    public void blackDeviceFramesNotPushedWhileFilterArmed() {
        config.mDisablePushBlackFrame = true;
        start();
        // Waits for three ignored black frames before asserting, so the zero push count covers
        // several frames, not just the time before the first.
        waitFor(() -> ShadowLog.getLogsForTag("StreamNode[" + ROOM + "]").stream()
                .filter(i -> i.msg.equals("onFrameAvailable nv hw ignore black frame")).count() >= 3);
        assertEquals(0, count(engine(), "pushVideoFrame"));
    }

    @Test
    public void firstVideoFramePushedOncePerStartPush() {
        StreamNode node = start();
        // Several frames are pushed, yet the first-frame callback fires once; startPush rearms it
        // for exactly one more.
        waitFor(() -> count(engine(), "pushVideoFrame") >= 3);
        assertEquals(1, count(calls, "onFirstVideoFramePushed"));
        node.startPush();
        waitFor(() -> count(calls, "onFirstVideoFramePushed") == 2);
    }

    @Test
    public void changeRotationKeepsLockedEncoderSize() {
        StreamNode node = start();
        // Rotating logs changeRotation 1 and a second encode configure equal to the first, so the
        // encoder size does not change.
        node.changeRotation(Surface.ROTATION_90);
        List<String> configs = engine().stream().filter(l -> l.startsWith("setVideoEncodeConfigure")).collect(Collectors.toList());
        assertEquals(2, configs.size());
        assertEquals(configs.get(0), configs.get(1));
        assertTrue(engine().contains("changeRotation 1"));
    }

    @Test
    public void muteStreamMutesBothLocalStreams() throws Exception {
        assertTrue(start().muteStream(true));
        Thread.sleep(100); // three device frames
        List<String> lines = engine();
        assertTrue(lines.containsAll(Arrays.asList("muteLocalVideoStream 1", "muteLocalAudioStream 1")));
        // Counts only pushes logged from the mute line onward; none may follow it.
        assertEquals(0, count(lines.subList(lines.indexOf("muteLocalVideoStream 1"), lines.size()), "pushVideoFrame"));
    }

    @Test
    public void recordedAudioReachesMainRoomEngine() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // A device writes its samples in native byte order.
                ByteBuffer samples = buffer.duplicate().order(ByteOrder.nativeOrder());
                // Writes -1000 into each 16-bit sample; i + 1 < size keeps the last write inside
                // the buffer when size is odd.
                for (int i = 0; i + 1 < size; i += 2) {
                    samples.putShort(i, (short) -1000);
                }
                try {
                    // The 10 ms sleep per read paces the source like a real device.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        config.mAudioInnerCapture = true;
        start();
        // 480 samples at 48000 Hz is 10 ms of stereo; a peak of 1000 is the magnitude of the -1000
        // samples written above.
        waitFor(() -> count(engine(), "pushAudioFrame 480 samples 48000 Hz 2 ch peak=1000") > 0);
    }
}
