/*
 * Mirrors the screen onto a display whose output goes into a GL external texture, converts each
 * frame to NV12 or I420 on a dedicated handler thread, and hands the results to a listener from a
 * second "push" thread. init builds the GL context and texture on the handler thread first, then
 * creates the display, SurfaceTexture and Surface. Each frame callback converts into a pooled
 * buffer and offers it to a six-slot queue, which the push thread drains into one shared
 * GameVideoFrame. start and stop only gate conversion, changeOversize rebuilds the display
 * asynchronously, and release tears everything down in dependency order.
 */
package com.android.streamingengine.Bytedance;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.view.Surface;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.cloudgame.utils.BlockingRunnable;
import com.android.cloudgame.utils.DeviceUtils.Device;
import com.android.cloudgame.utils.DeviceUtils.ScreenInfo;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.TextureToYUV;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AppConfigManager;
import com.android.streamingengine.StreamManager.IFrameAvailableListener;
import com.android.streamingengine.StreamManager.IFrameCapture;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(21)
public class StreamingSDKCapture implements IFrameCapture {

    private static String TAG = "SurfaceTextureToYUVByStreamingSDK";

    private Context context;
    private IFrameAvailableListener frameAvailableListener;
    /**
     * All GL work and every SurfaceTexture callback run on this thread's looper, so the GL context
     * made current in initGL is only ever used from this one thread.
     */
    private final HandlerThread mRtcHandlerThread = new HandlerThread("RenderTextureCaptureThread", android.os.Process.THREAD_PRIORITY_VIDEO);

    private RtcHandler mRtcHandler;

    /**
     * Written by start/stop on the caller's thread and read by the frame callback on the handler
     * thread, hence volatile.
     */
    private volatile boolean mIsRecordStarted = false;
    /**
     * Loop condition of the push thread; release clears it so the loop ends after its current poll
     * returns.
     */
    private volatile boolean mIsImageProcessStarted = false;

    private IBinder mDisplay;
    private Surface mInputSurface = null;
    private boolean mIsEnableRotation = true;
    private Thread mImageProcessThread = null;

    /**
     * One instance is reused for every delivery, so the listener sees its fields overwritten by
     * the next frame.
     */
    private final GameVideoFrame frame = new GameVideoFrame();
    private FrameInfoManager.FrameStatistics imageReaderFrameStatistics;
    private FrameInfoManager.FrameStatistics rtcFrameStatistics;
    /**
     * Used both as the queue capacity and the pool size, so at most six converted frames wait for
     * the push thread.
     */
    private final int i420BufferSize = 6;
    /**
     * The frame last handed to the listener; its buffer goes back to the pool only when the next
     * frame is delivered, so the listener may keep reading it until then.
     */
    private FrameInfoManager.FrameInfo lastVideoFrame = null;
    private final LinkedBlockingDeque<FrameInfoManager.FrameInfo> frameInfoQueue = new LinkedBlockingDeque<>(i420BufferSize);
    private final FrameInfoManager frameInfoManager = new FrameInfoManager(i420BufferSize);
    private OpenGLUtils mOpenGLUtils;
    private int mTextureIdOES;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Serialises display and surface creation in init with the rebuild in mChangeRotationRunnable.
     */
    private Object mDisplayLock = new Object();

    private TextureToYUV mTextureToYUV;
    /**
     * Row stride returned by TextureToYUV.InitContext; buffer sizes are derived from it rather
     * than from the width.
     */
    private int mStride = 0;
    private int mTargetWidth = 0;
    private int mTargetHeight = 0;
    private int mRotation = 0;
    /**
     * 1 selects NV12 and any other value I420; it is passed to InitContext and stamped on every
     * frame.
     */
    private int mFormat = 1;
    private long updateTime = System.currentTimeMillis() + 10000;
    private boolean mInited = false;
    private int mRealTimeFps;
    /**
     * 0 converts at the requested size; any other value shrinks the target to the override aspect
     * ratio in initTextureToYUV.
     */
    private int mCropMode = 0;
    /**
     * Lets several changeOversize calls collapse into one display rebuild.
     */
    private final AtomicBoolean mRotationChanged = new AtomicBoolean();
    private Device mDevice;


    public StreamingSDKCapture() {
        if (mRtcHandler == null) {
            mRtcHandlerThread.start();
            mRtcHandler = new RtcHandler(mRtcHandlerThread.getLooper());
        }
    }

    /**
     * Registered with mRtcHandler, so it runs on the handler thread where the GL context lives.
     */
    private SurfaceTexture.OnFrameAvailableListener mListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            long captureStart = System.currentTimeMillis();
            mOpenGLUtils.makeCurrent();
            try {
                // The image is latched even when recording is stopped, so the display keeps
                // getting its buffers back; a failure is logged and the frame still proceeds.
                surfaceTexture.updateTexImage();
            } catch (RuntimeException e) {
                ALogUtil.e(TAG, "Error calling updateTexImage " + e.toString());
            }
            if (!mIsRecordStarted) {
                return;
            }
            // obtain can return null when the pool is empty, in which case a fresh FrameInfo is
            // allocated.
            FrameInfoManager.FrameInfo yuvFrame = frameInfoManager.obtain();
            if (yuvFrame == null) {
                yuvFrame = new FrameInfoManager.FrameInfo();
            }
            yuvFrame.stride = mStride;
            yuvFrame.height = mTargetHeight;
            yuvFrame.width = mTargetWidth;
            // Full-resolution luma plane plus two quarter-size chroma planes, e.g. stride 1920 and
            // height 1080 give 1920*1080*3/2 = 3110400 bytes.
            int yuvBufferSize = yuvFrame.stride * yuvFrame.height * 3 / 2;
            // A pooled buffer is reused unless the target size changed since it was allocated.
            if (yuvFrame.buffer == null || yuvFrame.buffer.capacity() != yuvBufferSize) {
                yuvFrame.buffer = ByteBuffer.allocateDirect(yuvBufferSize);
            }

            if (mFormat == 1) {
                yuvFrame.format = GameVideoFrame.PixelFormat.NV12;
            } else {
                yuvFrame.format = GameVideoFrame.PixelFormat.I420;
            }
            yuvFrame.rotation = getRotation(mRotation);
            long startTime = System.currentTimeMillis();
            // Covers the time from callback entry through updateTexImage and buffer setup, not the
            // conversion itself.
            yuvFrame.captureElapse = (startTime - captureStart);
            // Milliseconds here; imageProcess converts it to nanoseconds.
            yuvFrame.timeStamp = System.currentTimeMillis();
            mStreamStatistics.onCaptureFrame(yuvFrame.captureElapse,yuvFrame.width,yuvFrame.height);
            mOpenGLUtils.makeCurrent();
            mTextureToYUV.TextureToYUV(mTextureIdOES, yuvFrame.buffer, 0);
            yuvFrame.convertElapse = (System.currentTimeMillis() - startTime);
            mStreamStatistics.onConvertFrame(yuvFrame.convertElapse);

            // offer does not block: with six frames already waiting, the new frame is counted as
            // dropped and returned to the pool.
            if (!frameInfoQueue.offer(yuvFrame)) {
                imageReaderFrameStatistics.dropFrame();
                frameInfoManager.recycle(yuvFrame);
            } else {
                imageReaderFrameStatistics.onFrame();
            }
        }
    };

    /**
     * Blocks the caller until the handler thread has run this, so mTextureIdOES exists before init
     * wraps it in a SurfaceTexture. The GL context and texture are created once; later calls only
     * re-run initTextureToYUV.
     */
    private void initGL(int width, final int height) {
        BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {

            @Override
            public void run() {
                if (null == mOpenGLUtils) {
                    mOpenGLUtils = new OpenGLUtils(3);
                    mOpenGLUtils.makeCurrent();
                    mTextureIdOES = OpenGLUtils.createTextureOES();
                }
                ALogUtil.i(TAG, "init opengl " + mTextureIdOES + " target w:" + width + " h:" + height);
                initTextureToYUV(width, height);
            }
        });
        blockingRunnable.postAndWait(mRtcHandler, 0);
    }

    /**
     * Must run on the handler thread because it makes the GL context current. With crop mode 0 the
     * target is the requested size; otherwise it is the largest box with the override aspect ratio
     * that fits inside it.
     */
    private void initTextureToYUV(int width, int height) {
        boolean needReInit = false;
        if (0 == mCropMode) {
            if (mTargetWidth != width || mTargetHeight != height) {
                mTargetWidth = width;
                mTargetHeight = height;
                needReInit = true;
            }
        } else {
            int adaptiveWidth = ScreenUtils.getOverrideSize().x;
            int adaptiveHeight = ScreenUtils.getOverrideSize().y;

            // Aspect ratios are compared by cross-multiplication, e.g. a 1920x1080 request with a
            // 1000x1000 override takes this branch and yields 1080x1080.
            if (width * adaptiveHeight > adaptiveWidth * height) {
                adaptiveWidth = height * adaptiveWidth / adaptiveHeight;
                adaptiveHeight = height;
            } else if (width * adaptiveHeight < adaptiveWidth * height) {
                adaptiveHeight = width * adaptiveHeight / adaptiveWidth;
                adaptiveWidth = width;
            } else {
                adaptiveHeight = height;
                adaptiveWidth = width;
            }
            if (mTargetWidth != adaptiveWidth || mTargetHeight != adaptiveHeight) {
                mTargetWidth = adaptiveWidth;
                mTargetHeight = adaptiveHeight;
                needReInit = true;
            }
        }
        // The converter is rebuilt only when absent or when the target changed, and the old native
        // context is uninitialised before its replacement is made.
        if (null == mTextureToYUV || needReInit) {
            if (mTextureToYUV != null) {
                mTextureToYUV.UninitContext();
                mTextureToYUV = null;
            }

            mOpenGLUtils.makeCurrent();
            mTextureToYUV = new TextureToYUV();
            mStride = mTextureToYUV.InitContext(mOpenGLUtils.getNativeDisplay(), mTargetWidth, mTargetHeight, mFormat);
            ALogUtil.i(TAG, "SurfaceTextureToYUVCapture stride " + mStride + " foramt " + mFormat + " oversizeWidth " + ScreenUtils.getOverrideSize().x + " oversizeHeight " + ScreenUtils.getOverrideSize().y + " targetWidth " + mTargetWidth + " targetHeight " + mTargetHeight);
        }
    }

    private static IBinder createDisplay() {
        return SurfaceControl.createDisplay("streamingsdk", true /* secure */);
    }

    /**
     * All three display settings are applied in one transaction, which is closed in finally even
     * if a setter throws.
     */
    private static void setDisplaySurface(IBinder display, Surface surface, int orientation, Rect deviceRect, Rect displayRect) {
        SurfaceControl.openTransaction();
        try {
            SurfaceControl.setDisplaySurface(display, surface);
            SurfaceControl.setDisplayProjection(display, orientation, deviceRect, displayRect);
            SurfaceControl.setDisplayLayerStack(display, 0);
        } finally {
            SurfaceControl.closeTransaction();
        }
    }

    private static void destroyDisplay(IBinder display) {
        if (display != null) {
            SurfaceControl.destroyDisplay(display);
        }
    }

    @Override
    public boolean init(Context context, IFrameAvailableListener frameAvailableListener) {
        this.context = context;
        this.frameAvailableListener = frameAvailableListener;
        mDevice = AppConfigManager.getInstance().mDevice;
        // Falls back to a default Device when the app config has none.
        if (mDevice == null){
            mDevice = new Device();
        }
        if (mInited) {
            ALogUtil.d(TAG, "had init");
            return true;
        }
        // Any failure is logged after stopping recording and returns false, leaving the capture
        // uninitialised.
        try {
            ALogUtil.d(TAG, "init listener:" + frameAvailableListener);
            ScreenInfo screenInfo = mDevice.getScreenInfo();
            Rect mainRect = screenInfo.getContentRect();
            Rect mainVideoRect = screenInfo.getVideoSize().toRect();
            Rect subVideoRect = screenInfo.getUnlockedVideoSize().toRect();
            int rotation = screenInfo.getVideoRotation();
            mDevice.getLayerStack();
            mTargetWidth = mainVideoRect.width();
            mTargetHeight = mainVideoRect.height();
            mRotation = rotation;
            initGL(mTargetWidth, mTargetHeight);
            synchronized (mDisplayLock) {
                mDisplay = createDisplay();
                mSurfaceTexture = new SurfaceTexture(mTextureIdOES);
                mSurfaceTexture.setOnFrameAvailableListener(mListener, mRtcHandler);
                // Sets the buffer size the display renders into, matching the conversion target.
                mSurfaceTexture.setDefaultBufferSize(mTargetWidth, mTargetHeight);
                mInputSurface = new Surface(mSurfaceTexture);
                setDisplaySurface(mDisplay, mInputSurface, rotation, mainRect, subVideoRect);
            }
            imageReaderFrameStatistics = new FrameInfoManager.FrameStatistics("opengltoyuv");
            rtcFrameStatistics = new FrameInfoManager.FrameStatistics("RTC");

            mIsImageProcessStarted = true;
            // Each imageProcess call waits at most 50 ms, so the loop rechecks the flag at least
            // that often.
            mImageProcessThread = new Thread(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_VIDEO);
                while (mIsImageProcessStarted) {
                    imageProcess();
                }
            });
            mImageProcessThread.setName("pushFrameThread");
            ALogUtil.d(TAG, "mPushRTCThread start target w:" + mTargetWidth + " h:" + mTargetHeight);
            mImageProcessThread.start();
        } catch (Exception e) {
            // stop only clears the recording flag; resources already created remain until release.
            stop();
            ALogUtil.i(TAG, "Exception: " + e.toString());
            e.printStackTrace();
            return false;
        }
        mInited = true;
        return true;
    }

    /**
     * Runs only on the push thread, so lastVideoFrame and frame need no locking.
     */
    private void imageProcess() {
        FrameInfoManager.FrameInfo frameInfo;
        try {
            // Returns null on a 50 ms timeout; an interrupt from release leads straight back to
            // the loop check.
            frameInfo = frameInfoQueue.poll(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        rtcFrameStatistics.setBufferType("texturetoyuv");

        if (frameInfo != null) {
            if (frameAvailableListener != null) {
                frame.buffer = frameInfo.buffer;
                frame.stride = frameInfo.stride;
                frame.width = frameInfo.width;
                frame.height = frameInfo.height;
                frame.format = frameInfo.format;
                frame.rotation = frameInfo.rotation;
                // Milliseconds times 1,000,000, e.g. 16 ms becomes 16000000 ns.
                frame.timestamp = frameInfo.timeStamp * TimeUnit.MILLISECONDS.toNanos(1);
                frame.captureElapse = frameInfo.captureElapse;
                frame.convertElapse = frameInfo.convertElapse;
                frameAvailableListener.onFrameAvailable(frame);
                // The previous frame is recycled only after the listener has returned for the new
                // one.
                if (lastVideoFrame != null && lastVideoFrame.buffer != null) {
                    frameInfoManager.recycle(lastVideoFrame);
                }
                lastVideoFrame = frameInfo;
            } else {
                // Without a listener the frame is counted as dropped and not delivered.
                rtcFrameStatistics.dropFrame();
                ALogUtil.e(TAG, Thread.currentThread().getName() + "-mRecordStateListener is null");
            }
        }
    }

    @Override
    public void start() {
        ALogUtil.i(TAG, "start");
        mIsRecordStarted = true;
    }

    @Override
    public void getHwContext(final HWDeviceContext deviceContext) {
        return;
    }

    @Override
    public void stop() {
        ALogUtil.i(TAG, "end");
        mIsRecordStarted = false;
    }

    @Override
    public void enableRotation(boolean enableRotation) {
    }

    @Override
    public void changeOversize(int oversizeWidth, int oversizeHeight, int cropMode, boolean lockOrientation) {
        ALogUtil.i(TAG, "changeOversize " + lockOrientation);
        mRotationChanged.set(true);
        mRtcHandler.post(mChangeRotationRunnable);
        return;
    }

    @Override
    public boolean updateResolution(int outputWidth, int outputHeight) {
        return false;
    }

    @Override
    public boolean isEnableRotation() {
        return false;
    }

    @Override
    public void enableSharpen(boolean enable, String jsonParams) {
        return;
    }

    @Override
    public void setEncoderParameter(EncoderSetting setting) {
        return;
    }

    @Override
    public void release() {
        ALogUtil.i(TAG, "SurfaceTextureToYUVCapture destory display:" + mDisplay + " surface:" + mInputSurface);
        if (mDisplay != null) {
            destroyDisplay(mDisplay);
        }

        if (mInputSurface != null) {
            mInputSurface.release();
        }

        mIsImageProcessStarted = false;
        if (mImageProcessThread != null) {
            mImageProcessThread.interrupt();
        }

        if (null != mSurfaceTexture) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        // GL cleanup is posted only when a texture was created, i.e. initGL ran.
        if (mTextureIdOES > 0) {
            BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {

                @Override
                public void run() {
                    ALogUtil.i(TAG, "release opengl " + mTextureIdOES);
                    OpenGLUtils.deleteTexture(mTextureIdOES);
                    mOpenGLUtils.release();

                    if (mTextureToYUV != null) {
                        mTextureToYUV.UninitContext();
                        mTextureToYUV = null;
                    }
                }
            });
            blockingRunnable.postAndWait(mRtcHandler, 0);
        }
        if (mRtcHandlerThread != null) {
            // quitSafely lets messages already queued, such as pending frame callbacks, finish
            // before the looper exits; join waits for that.
            mRtcHandlerThread.quitSafely();
            try {
                mRtcHandlerThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a rotation code 0..3 to degrees, with 1 giving 270 and 3 giving 90; any other value
     * yields 0.
     */
    private int getRotation(int rotation) {
        switch (rotation) {
            case 0:
                return 0;
            case 1:
                return 270;
            case 2:
                return 180;
            case 3:
                return 90;
        }
        return 0;
    }

    @Override
    public boolean isBlackFrame(GameVideoFrame videoFrame) {
        return false;
    }

    @Override
    public void fixedRotation(boolean fixed) {
    }

    /**
     * The frame callback uses this without a null check once recording starts, so it has to be set
     * before start().
     */
    private StreamStatistics mStreamStatistics;

    @Override
    public void setStreamStatistics(StreamStatistics streamStatistics) {
        this.mStreamStatistics = streamStatistics;
    }

    private class RtcHandler extends Handler {
        public RtcHandler(Looper looper) {
            super(looper);
        }
    }

    /**
     * getAndSet(false) makes only the first of several queued posts do the rebuild. It waits up to
     * three 5 ms sleeps for init to create the display, then replaces display, SurfaceTexture and
     * Surface while reusing the same GL texture.
     */
    private Runnable mChangeRotationRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mRotationChanged.getAndSet(false)) {
                return;
            }
            int count = 0;
            while (mDisplay == null && count < 3) {
                ++count;
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            synchronized (mDisplayLock) {
                if (mDisplay == null) {
                    ALogUtil.e(TAG, "invalid display");
                    return;
                }
                destroyDisplay(mDisplay);
                ScreenInfo screenInfo = mDevice.getScreenInfo();
                Rect mainRect = screenInfo.getContentRect();
                Rect mainVideoRect = screenInfo.getVideoSize().toRect();
                Rect subVideoRect = screenInfo.getUnlockedVideoSize().toRect();
                int rotation = screenInfo.getVideoRotation();
                mDisplay = createDisplay();
                if (null != mInputSurface) {
                    mInputSurface.release();
                }
                if (mSurfaceTexture != null) {
                    mSurfaceTexture.release();
                    mSurfaceTexture = null;
                }
                // The new SurfaceTexture wraps the existing texture id, and its listener is
                // registered on mRtcHandler again so callbacks stay on the GL thread.
                mSurfaceTexture = new SurfaceTexture(mTextureIdOES);
                mSurfaceTexture.setOnFrameAvailableListener(mListener, mRtcHandler);
                // Only the producer buffer size follows the new video rect; the conversion target
                // stays as set by initTextureToYUV.
                mSurfaceTexture.setDefaultBufferSize(mainVideoRect.width(), mainVideoRect.height()); //设置缓冲区大小
                mInputSurface = new Surface(mSurfaceTexture);
                setDisplaySurface(mDisplay, mInputSurface, rotation, mainRect, subVideoRect);
                // Frames converted after this point carry the new rotation through getRotation.
                mRotation = rotation;
            }
            ALogUtil.i(TAG, "mRotation " + mRotation);
        }
    };
    /**
     * Unlike initGL this posts without waiting, so it returns before the new stride applies;
     * running on the handler thread keeps it from interleaving with a frame conversion.
     */
    void reInitTextureToYUV(final int width, final int height) {

        mRtcHandler.post(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                ALogUtil.i(TAG, "updateResolution width " + width + " height " + height + " cropMode " + mCropMode);
                initTextureToYUV(width, height);
                ALogUtil.i(TAG, "updateResolution success ealeasp time " + (System.currentTimeMillis() - startTime));
            }
        });
    }
}
