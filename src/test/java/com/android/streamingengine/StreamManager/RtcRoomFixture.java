package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** A host with one main room on the default config, which streams on the RTC engine and its stand-in. */
abstract class RtcRoomFixture {
    static final String ROOM = "room-rtc";
    static final byte[] IDR = {0, 0, 0, 1, 0x65, 0x11, 0x22};

    final List<String> calls = new CopyOnWriteArrayList<>();
    final StreamingConfig config = new StreamingConfig();
    StreamManager manager;
    RtcEngineImpl engine;

    @Before
    public void setUp() {
        manager = new StreamManager(RuntimeEnvironment.getApplication(), (IStreamManagerEventHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IStreamManagerEventHandler.class}, (p, m, a) -> {
                    calls.add(m.getName() + (a == null ? "[]" : Arrays.toString(a)));
                    return null;
                }));
        config.mAudioInnerCapture = false;
        config.mPodId = "p1";
    }

    @After
    public void tearDown() {
        manager.stopRoom(ROOM);
    }

    StreamNode start() {
        assertTrue(manager.startRoom(config, new RoomInfo(ROOM, "tok", "pod-user", "app"), false, true));
        StreamNode node = manager.getStreamNode(ROOM);
        engine = (RtcEngineImpl) node.getStreamEngine();
        return node;
    }

    IRTCRoomEventHandler room() {
        return engine.mRtcEventHandler.getRoomEventHandler();
    }

    /** Runs what is due on the StreamManager thread, where the node posts its work. */
    static void idleManagerLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("StreamManager") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** A 64x32 NV12 frame in a heap buffer, as the default capture delivers it: luma, then neutral chroma. */
    static GameVideoFrame nv12(int luma) {
        GameVideoFrame frame = new GameVideoFrame();
        frame.format = GameVideoFrame.PixelFormat.NV12;
        frame.width = frame.stride = 64;
        frame.height = 32;
        byte[] pixels = new byte[64 * 32 * 3 / 2];
        Arrays.fill(pixels, 0, 64 * 32, (byte) luma);
        Arrays.fill(pixels, 64 * 32, pixels.length, (byte) 128);
        frame.buffer = ByteBuffer.wrap(pixels);
        return frame;
    }

    /** Plays the display server: one new frame on the screen capture's SurfaceTexture. */
    static void postScreenFrame(StreamNode node) {
        try {
            Field capture = StreamNode.class.getDeclaredField("mFrameCapture");
            capture.setAccessible(true);
            Object screen = capture.get(node);
            Field texture = screen.getClass().getDeclaredField("mSurfaceTexture");
            texture.setAccessible(true);
            Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
            post.setAccessible(true);
            post.invoke(null, new WeakReference<>(texture.get(screen)));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** How many raw frames the engine has been given. */
    static long pushed() {
        return ShadowLog.getLogsForTag("RTCVideo").stream().filter(l -> l.msg.startsWith("pushExternalVideoFrame")).count();
    }

    /** An H.264 key frame of 64x32, as the encoder capture delivers it. */
    static GameVideoFrame h264Frame() {
        GameVideoFrame frame = new GameVideoFrame();
        frame.format = GameVideoFrame.PixelFormat.AVC;
        frame.width = 64;
        frame.height = 32;
        frame.frameType = 1;
        frame.buffer = ByteBuffer.wrap(IDR);
        return frame;
    }

    /** The payload the engine was last given, as text. */
    String lastPayload() {
        ByteBuffer payload = engine.mRtcVideo.lastEncodedFrame.buffer.duplicate();
        byte[] bytes = new byte[payload.remaining()];
        payload.get(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
