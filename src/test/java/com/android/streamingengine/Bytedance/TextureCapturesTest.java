/*
 * Drives the texture-based captures end to end under Robolectric with no real display producer.
 * start gives a capture its statistics and a listener, then initialises and starts it. nextFrame
 * finds the capture's SurfaceTexture by reflection, fires its frame-available event the way the
 * native side would, and waits for the listener to queue the resulting frame. The listener runs on
 * the capture's thread, and the test thread reads its results through two blocking queues. Both
 * queues are cleared before each event, so only that event's frame counts.
 */
package com.android.streamingengine.Bytedance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.streamingengine.StreamManager.IFrameAvailableListener;
import com.android.streamingengine.StreamManager.IFrameCapture;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

/** Captures 3, 4 and 7 under Robolectric: GL calls do nothing, so a texture reads as black. */
@RunWith(RobolectricTestRunner.class)
public class TextureCapturesTest {
    /**
     * The listener fills these on the capture's thread and the test thread takes from them;
     * blackChecks gets one entry per frame that has no buffer.
     */
    private final LinkedBlockingQueue<GameVideoFrame> frames = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Boolean> blackChecks = new LinkedBlockingQueue<>();
    /**
     * Holds the capture under test, which is released after each test unless the test already
     * released it and cleared this field.
     */
    private IFrameCapture capture;

    @After
    public void release() {
        if (capture != null) capture.release();
    }

    /**
     * Sets the statistics, then calls init with the listener, then start, so the listener is in
     * place before the capture runs.
     */
    private void start(IFrameCapture c) {
        capture = c;
        c.setStreamStatistics(new StreamStatistics("room", 3, new Handler(Looper.getMainLooper())));
        c.init(RuntimeEnvironment.getApplication(), new IFrameAvailableListener() {
            @Override
            public void onFrameAvailable(GameVideoFrame frame) {
                // as StreamNode does, on the capture's GL thread
                if (frame.buffer == null) {
                    blackChecks.add(c.isBlackFrame(frame));
                }
                frames.add(frame);
            }

            @Override
            public void onStreamConfig(int width, int height, int fps, int rotation) {
            }
        });
        c.start();
    }

    /** Posts a frame of the virtual display, as the SurfaceTexture's producer side does. */
    private GameVideoFrame nextFrame() throws Exception {
        // getDeclaredField only sees fields of the exact class, so the search climbs to the
        // topmost superclass below Object, where mSurfaceTexture is looked up.
        Class<?> type = capture.getClass();
        while (type.getSuperclass() != Object.class) {
            type = type.getSuperclass();
        }
        Field field = type.getDeclaredField("mSurfaceTexture");
        field.setAccessible(true);
        // postEventFromNative is the private static hook SurfaceTexture uses to deliver
        // frame-available callbacks; it takes a weak reference to the texture.
        Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        post.setAccessible(true);
        frames.clear();
        blackChecks.clear();
        post.invoke(null, new WeakReference<>(field.get(capture)));
        // poll returns null after 5 s without a frame, which makes the caller's assertions fail.
        return frames.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void oesFrameIsTheScreenTextureInNanoseconds() throws Exception {
        start(new SurfaceTextureCapture(null));
        long before = System.currentTimeMillis();
        GameVideoFrame frame = nextFrame();

        assertEquals(11, frame.format);
        assertTrue(frame.textureId > 0);
        assertNotNull(frame.eglContext14);
        // With no resolution set, the frame keeps the screen's 320x470.
        assertEquals(320, frame.width);
        assertEquals(470, frame.height);
        assertEquals(0, frame.rotation);
        // The timestamp is in nanoseconds, so it must lie between the start and end times in
        // milliseconds multiplied by 1,000,000.
        assertTrue(frame.timestamp >= before * 1000000L && frame.timestamp <= System.currentTimeMillis() * 1000000L);
        assertTrue(blackChecks.take());
        HWDeviceContext ctx = new HWDeviceContext();
        capture.getHwContext(ctx);
        // getHwContext fills in the same EGL context object the frame carries.
        assertSame(frame.eglContext14, ctx.eglCtx);
    }

    /** Crop mode 1 fits the screen's 320:470 into the asked 720x1280, sides even. */
    @Test
    public void frameSizeFollowsResolutionAndCrop() throws Exception {
        start(new SurfaceTextureCapture(null));
        assertTrue(capture.updateResolution(720, 1280));
        GameVideoFrame frame = nextFrame();
        assertEquals(720, frame.width);
        assertEquals(1280, frame.height);

        capture.changeOversize(0, 0, 1, false);
        frame = nextFrame();
        assertEquals(720, frame.width);
        // Crop mode 1 keeps the width at 720. 720 x 470 / 320 is 1057.5, and the even height the
        // capture reports is 1056.
        assertEquals(1056, frame.height);
        // A zero width is refused and reported as false.
        assertFalse(capture.updateResolution(0, 1280));
    }

    @Test
    public void rotationFollowsTheScreenUnlessFixedOrDisabled() throws Exception {
        start(new SurfaceTextureCapture(null));
        // Screen rotation 270 is reported as frame rotation 90. fixedRotation makes it 270, and
        // enableRotation(false) makes it 0.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals(90, nextFrame().rotation);
        capture.fixedRotation(true);
        assertEquals(270, nextFrame().rotation);
        capture.enableRotation(false);
        assertEquals(0, nextFrame().rotation);
    }

    /** Type 4 converts the texture to NV12 in buffers sized by the converter's stride. */
    @Test
    public void yuvCaptureHandsOnConvertedNv12() throws Exception {
        start(new SurfaceTextureToYUVCapture(null));
        GameVideoFrame frame = nextFrame();
        assertEquals(2, frame.format);
        assertEquals(320, frame.width);
        assertEquals(470, frame.height);
        // NV12 needs stride x height luma bytes plus half that again for the interleaved chroma,
        // so 470 rows give stride x 705.
        assertEquals(frame.stride * 470 * 3 / 2, frame.buffer.capacity());
        // GL draws nothing, so the texture is black, and black luma in video-range YUV is 16.
        assertEquals(16, frame.buffer.get(0));

        capture.updateResolution(360, 640);
        frame = nextFrame();
        assertEquals(360, frame.width);
        assertEquals(640, frame.height);
        // The converter may pad each row, so the stride can be larger than the width.
        assertTrue(frame.stride >= 360);
        assertEquals(frame.stride * 640 * 3 / 2, frame.buffer.capacity());
    }

    /** Type 8's push thread ends on release. */
    @Test
    public void streamingSdkCaptureReleaseEndsItsPushThread() throws Exception {
        start(new StreamingSDKCapture());
        Field field = StreamingSDKCapture.class.getDeclaredField("mImageProcessThread");
        field.setAccessible(true);
        Thread push = (Thread) field.get(capture);
        assertTrue(push.isAlive());
        capture.release();
        // Cleared so that the @After step does not release the capture a second time.
        capture = null;
        push.join(2000);
        assertFalse(push.isAlive());
    }

    @Test
    public void texture2DCaptureHandsOnDrawnTextures() throws Exception {
        SurfaceTexture2DCapture instance = SurfaceTexture2DCapture.getInstance();
        assertSame(instance, SurfaceTexture2DCapture.getInstance());
        start(instance);
        GameVideoFrame frame = nextFrame();

        assertEquals(10, frame.format);
        assertTrue(frame.textureId > 0);
        float[] identity = new float[16];
        android.opengl.Matrix.setIdentityM(identity, 0);
        assertArrayEquals(identity, frame.transform, 0f);
        // Unlike the OES capture's frame, this capture's frame is not judged black.
        assertFalse(blackChecks.take());

        instance.release();
        // After release, getInstance builds a new instance; keeping it in capture lets the @After
        // step release it.
        capture = SurfaceTexture2DCapture.getInstance();
        assertNotSame(instance, capture);
    }
}
