package com.android.streamingengine.Bytedance;

import android.content.Context;
import android.graphics.Point;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.StreamManager.IFrameAvailableListener;
import com.android.streamingengine.StreamManager.IFrameCapture;

import java.util.concurrent.TimeUnit;

/**
 * Capture type 6 (TYPE_NVHWCCLIENT_RGBA): the NV card's composer client hands over the screen as
 * RGBA frames that stay on the GPU. Each frame is delivered as format 0 with its CUDA array handle
 * in cuArray and no CPU buffer, and getHwContext gives the engine the CUDA context. The device
 * keeps a ring of frames, so a delivered cuArray stays valid until the next frame is delivered.
 *
 * One capture device serves the process: the instance is shared, start and stop can repeat
 * across sessions, and StreamNode never releases it.
 */
public class FrameCaptureNative implements IFrameCapture {
    private static final String TAG = "FrameCaptureNative";

    private static FrameCaptureNative instance = null;
    private static boolean sLoaded = false;

    private volatile IFrameAvailableListener mListener;
    private volatile StreamStatistics mStreamStatistics;
    private volatile boolean mIsRecordStarted = false;
    private volatile boolean mIsEnableRotation = true;
    private volatile boolean mFixedRotation = false;
    private Thread mCaptureThread;
    private long mCuCtx = 0;
    private final FrameInfoManager.FrameStatistics mFrameStatistics = new FrameInfoManager.FrameStatistics("NvHwcClient");

    public static FrameCaptureNative getInstance() {
        if (instance == null) {
            synchronized (FrameCaptureNative.class) {
                if (instance == null) {
                    instance = new FrameCaptureNative();
                }
            }
        }
        return instance;
    }

    private FrameCaptureNative() {
        mFrameStatistics.setBufferType("cuArray");
    }

    /**
     * The device library is loaded here, not in a static initializer, so that choosing type 6
     * without the library only logs.
     */
    private static synchronized boolean loadLibrary() {
        if (!sLoaded) {
            try {
                System.loadLibrary("native_engine");
                sLoaded = true;
            } catch (Throwable e) {
                ALogUtil.e(TAG, "load native_engine failed: " + e);
            }
        }
        return sLoaded;
    }

    /**
     * Opens the device at the physical screen size on the first call and starts the thread that
     * takes its frames. Later calls only take the new listener. Returns true even on failure.
     */
    @Override
    public synchronized boolean init(Context context, IFrameAvailableListener listener) {
        mListener = listener;
        if (!loadLibrary()) {
            return true;
        }
        if (mCuCtx == 0) {
            Point size = ScreenUtils.getPhysicalSize();
            mCuCtx = nativeOpen(size.x, size.y);
            ALogUtil.i(TAG, "open " + size.x + "x" + size.y + " cuCtx:" + mCuCtx);
        }
        if (mCaptureThread == null && mCuCtx != 0) {
            mCaptureThread = new Thread(this::captureLoop, TAG);
            mCaptureThread.start();
        }
        return true;
    }

    private void captureLoop() {
        int[] size = new int[2];
        while (true) {
            // Waits for the device's next frame; 0 means none came (stopped).
            long cuArray = nativeAcquireFrame(size);
            if (cuArray == 0 || !mIsRecordStarted) {
                continue;
            }
            IFrameAvailableListener listener = mListener;
            if (listener == null) {
                mFrameStatistics.dropFrame();
                continue;
            }
            GameVideoFrame frame = new GameVideoFrame();
            frame.format = GameVideoFrame.PixelFormat.RGBA;
            frame.cuArray = cuArray;
            frame.cuCtx = mCuCtx;
            frame.width = size[0];
            frame.height = size[1];
            frame.stride = size[0];
            frame.rotation = mIsEnableRotation ? (mFixedRotation ? 270 : ScreenUtils.getRtcRotation()) : 0;
            // The frame is handed over where the device left it, so there is no copy or
            // conversion time to report.
            frame.captureElapse = 0;
            frame.convertElapse = 0;
            frame.timestamp = System.currentTimeMillis() * TimeUnit.MILLISECONDS.toNanos(1);
            StreamStatistics statistics = mStreamStatistics;
            if (statistics != null) {
                statistics.onCaptureFrame(0, frame.width, frame.height);
                statistics.onConvertFrame(0);
            }
            listener.onFrameAvailable(frame);
            mFrameStatistics.onFrame();
        }
    }

    @Override
    public void start() {
        mIsRecordStarted = true;
        if (sLoaded) {
            nativeStart();
        }
    }

    @Override
    public void stop() {
        mIsRecordStarted = false;
        if (sLoaded) {
            nativeStop();
        }
    }

    @Override
    public void release() {
    }

    @Override
    public void getHwContext(HWDeviceContext ctx) {
        ctx.cuCtx = mCuCtx;
    }

    /**
     * The device always hands over the whole screen at its own size.
     */
    @Override
    public void changeOversize(int width, int height, int cropMode, boolean lockOrientation) {
        ALogUtil.i(TAG, "changeOversize " + width + "x" + height + " ignored: the device keeps the screen size");
    }

    @Override
    public boolean updateResolution(int width, int height) {
        return false;
    }

    @Override
    public boolean isEnableRotation() {
        return mIsEnableRotation;
    }

    @Override
    public void enableRotation(boolean enable) {
        mIsEnableRotation = enable;
    }

    @Override
    public void fixedRotation(boolean fixed) {
        mFixedRotation = fixed;
    }

    @Override
    public void enableSharpen(boolean enable, String jsonParams) {
    }

    @Override
    public void setEncoderParameter(EncoderSetting setting) {
    }

    /**
     * A device frame is checked on the device; the device delivers no other kind, so any other
     * frame counts as not black.
     */
    @Override
    public boolean isBlackFrame(GameVideoFrame frame) {
        return frame.cuArray != 0 && sLoaded && nativeIsBlackFrame(frame.cuArray);
    }

    @Override
    public void setStreamStatistics(StreamStatistics statistics) {
        mStreamStatistics = statistics;
    }

    /** Opens the device for a screen of this size; returns its CUDA context, 0 on failure. */
    private static native long nativeOpen(int width, int height);

    private static native void nativeStart();

    /** Also wakes a waiting nativeAcquireFrame, which then returns 0. */
    private static native void nativeStop();

    /**
     * Blocks until the next frame (about every 33 ms while started) and returns its cuArray, with
     * {width, height} written to size. Returns 0 when no frame came within about 100 ms.
     */
    private static native long nativeAcquireFrame(int[] size);

    private static native boolean nativeIsBlackFrame(long cuArray);
}
