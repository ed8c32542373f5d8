/*
 * Captures the device screen as YUV frames and hands them to a listener. A virtual display created
 * through SurfaceControl projects the screen into a SurfaceTexture built on an OES texture. On the
 * dedicated handler thread, each arriving frame is latched, converted by TextureToYUV into a
 * pooled direct buffer, tagged with timing, rotation and SEI data, and offered to a six-slot
 * queue. A separate consumer thread polls that queue and forwards each frame to the
 * IFrameAvailableListener. The constructor must run before init(), and init() before start();
 * release() tears everything down in reverse, finishing on the handler thread that owns the GL
 * context.
 */
package com.android.streamingengine.Bytedance;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.HardwareBuffer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemProperties;
import android.util.Log;
import android.view.Surface;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.cloudgame.utils.BlockingRunnable;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.TextureToYUV;
import com.android.cloudgame.utils.YuvUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.StreamManager.IFrameAvailableListener;
import com.android.streamingengine.StreamManager.IFrameCapture;
import com.android.streamingengine.StreamManager.StreamNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过SurfaceControl.createDisplay创建虚拟屏幕，并根据分辨率尺寸投射显示区域到SurfaceTexture，
 * 帧到达时调用updateTexImage更新OES纹理，再通过TextureToYUV将该帧转换为YUV，
 * 附带SEI数据后经onFrameAvailable回调上抛YUV数据。
 * <p>
 */
@TargetApi(21)
public class SurfaceTextureToYUVCapture implements IFrameCapture {

    private static final String TAG = "SurfaceTextureToYUVCapture";
    /**
     * Runs GL setup, converter rebuilds, frame-available callbacks and GL teardown, so every GL
     * call happens on the one thread whose context OpenGLUtils made current.
     */
    private final HandlerThread mRtcHandlerThread = new HandlerThread("RenderTextureCaptureThread", android.os.Process.THREAD_PRIORITY_VIDEO);
    /**
     * Capacity shared by the frame queue and the buffer pool, so at most six converted frames wait
     * for the consumer.
     */
    private final int i420BufferSize = 6;

    private class RtcHandler extends Handler {
        public RtcHandler(Looper looper) {
            super(looper);
        }
    }
    // 上下文参数
    private Context context;

    // OpenGL 处理类
    private OpenGLUtils mOpenGLUtils;

    /**
     * Bound to mRtcHandlerThread's looper; work that touches GL is posted here rather than run on
     * the caller's thread.
     */
    private RtcHandler mRtcHandler;
    // 将OpenGL解析的图像转成YUV数据
    private TextureToYUV mTextureToYUV;

    // RTC 渲染帧队列 多线程生产者帧->OpenGL渲染线程->RTC渲染线程
    private final LinkedBlockingDeque<FrameInfoManager.FrameInfo> frameInfoQueue = new LinkedBlockingDeque<>(i420BufferSize);
    // 辅助渲染队列 复用队列中的Buffer，降低频繁创建与销毁Buffer的开销 只在多线程生产者线程中申请 后由RTC线程释放
    private final FrameInfoManager frameInfoManager = new FrameInfoManager(i420BufferSize);

    //SurfaceTexture
    private SurfaceTexture mSurfaceTexture;

    //OES纹理ID
    private int mTextureIdOES;

    //虚拟display，用于获取投影画面
    private IBinder mDisplay;

    //表面输入surface, 将mSurfaceTexture设置到SurfaceControl的Tansation中
    private Surface mInputSurface = null;

    //是否根据屏幕方向旋转画面
    private boolean mIsEnableRotation = true;

    //画面是否固定方向
    private boolean mIsFixedRotation = false;

    // RTC数据消费线程
    private Thread mImageProcessThread = null;

    // 渲染帧回调监听器
    private IFrameAvailableListener frameAvailableListener;

    // 临时记录最后一条视频帧
    private FrameInfoManager.FrameInfo lastVideoFrame = null;

    private FrameInfoManager.FrameStatistics imageReaderFrameStatistics;

    private FrameInfoManager.FrameStatistics rtcFrameStatistics;

    /**
     * Volatile because start/stop and release write these from caller threads, while the handler
     * and consumer threads read them on every frame.
     */
    private volatile boolean mIsRecordStarted = false;
    private volatile boolean mIsImageProcessStarted = false;

    /**
     * Caps how many frames are appended to the dump file while dumping stays enabled.
     */
    private static final int DUMP_FRAMECOUNT = 10000;
    private int mMaxFrameDump = DUMP_FRAMECOUNT;
    private int mStride = 0;
    /**
     * Physical screen size seeds the converter size; init() reads these values again, and
     * updateResolution can replace the target.
     */
    private int mScreenWidth = ScreenUtils.getPhysicalSize().x;
    private int mScreenHeight = ScreenUtils.getPhysicalSize().y;
    private int mTargetWidth = ScreenUtils.getPhysicalSize().x;
    private int mTargetHeight = ScreenUtils.getPhysicalSize().y;

    /**
     * Last requested target size before crop adjustment; changeOversize reuses it to rebuild the
     * converter under a new crop mode.
     */
    private int mSetTargetWidth = ScreenUtils.getPhysicalSize().x;
    private int mSetTargetHeight = ScreenUtils.getPhysicalSize().y;
    /**
     * Value 1 selects NV12 output and any other value selects I420, both for the converter and for
     * the frame's reported format.
     */
    private int mFormat = 1;
    /**
     * Static, so every instance shares the two-second property check window.
     */
    private static long mLastCheckDumpTime = System.currentTimeMillis();

    private boolean mInited = false;
    private int mRealTimeFps;
    private int mCropMode = 0;
    private boolean mEnableSharpen = false;
    private float mSharpness = 0;
    private StreamNode mStreamNode = null;
    private StreamStatistics mStreamStatistics;

    /**
     * Starts the handler thread and then builds the GL context and converter at the physical
     * screen size, so mTextureIdOES is valid before init() wraps it in a SurfaceTexture.
     */
    public SurfaceTextureToYUVCapture(StreamNode node) {
        mStreamNode = node;
        if (mRtcHandler == null) {
            mRtcHandlerThread.start();
            mRtcHandler = new RtcHandler(mRtcHandlerThread.getLooper());
        }

        initGL(mTargetWidth, mTargetHeight);
    }

    private void initGL(int targetWidth, int targetHeight) {
        BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                ALogUtil.i(TAG, "init opengl");
                if (mOpenGLUtils == null) {
                    // The GL context and OES texture are made only once; later passes through this
                    // runnable rebuild just the converter.
                    mOpenGLUtils = new OpenGLUtils(2);
                    mOpenGLUtils.makeCurrent();
                    mTextureIdOES = OpenGLUtils.createTextureOES();
                }

                //转YUV 根据码流分辨率
                initTextureToYUV(targetWidth, targetHeight);
            }
        });

        // This blocks the caller until the GL context and OES texture exist on the handler thread,
        // so init() can build the SurfaceTexture from mTextureIdOES.
        blockingRunnable.postAndWait(mRtcHandler, 0);
    }

    /**
     * Chooses the converter size and rebuilds TextureToYUV only when that size changes. In crop
     * mode 0 the requested size is used directly. Otherwise the override screen's aspect ratio is
     * kept: for an override of 1080x2400 and a request of 720x1280, 720*2400=1728000 exceeds
     * 1080*1280=1382400, so the height stays 1280 and the width becomes 1280*1080/2400=576.
     */
    private void initTextureToYUV(int targetWidth, int targetHeight) {
        boolean reInitTexToYUV = false;
        mSetTargetWidth = targetWidth;
        mSetTargetHeight = targetHeight;
        if (0 == mCropMode) {
            if (mTargetWidth != targetWidth || mTargetHeight != targetHeight) {
                mTargetWidth = targetWidth;
                mTargetHeight = targetHeight;
                reInitTexToYUV = true;
            }
        } else {
            //裁剪后透传分辨率，原始分辨率进行裁剪
            int oversizeWidth = ScreenUtils.getOverrideSize().x;
            int oversizeHeight = ScreenUtils.getOverrideSize().y;
            int scaleWidth = oversizeWidth;
            int scaleHeight = oversizeHeight;
            // Cross-multiplying compares the aspect ratios without integer division, so close
            // ratios are not rounded into equality.
            if(targetWidth * oversizeHeight > oversizeWidth * targetHeight){
                //目标宽高比大于屏幕比，以目标高为基准，按屏幕比例计算宽度
                scaleWidth = targetHeight * oversizeWidth / oversizeHeight;
                scaleHeight = targetHeight;
            }else if(targetWidth * oversizeHeight < oversizeWidth * targetHeight){
                //目标宽高比小于屏幕比，以目标宽为基准，按屏幕比例计算高度
                scaleWidth = targetWidth;
                scaleHeight = targetWidth * oversizeHeight / oversizeWidth;
            }else{
                scaleWidth = targetWidth;
                scaleHeight = targetHeight;
            }
            // Clearing the low bit makes both sizes even, as 4:2:0 chroma planes halve each
            // dimension; for example, 577 becomes 576.
            scaleWidth = scaleWidth & ~1; //2byte对齐
            scaleHeight = scaleHeight & ~1; //2byte对齐
            if (mTargetWidth != scaleWidth || mTargetHeight != scaleHeight) {
                mTargetWidth = scaleWidth;
                mTargetHeight = scaleHeight;
                reInitTexToYUV = true;
            }
        }

        // The old native context is uninitialised before a new one is created, and GL is made
        // current first because InitContext needs the EGL display of this thread.
        if ((null == mTextureToYUV) || (reInitTexToYUV)) {
            if (mTextureToYUV != null) {
                mTextureToYUV.UninitContext();
                mTextureToYUV = null;
            }
            mOpenGLUtils.makeCurrent();
            mTextureToYUV = new TextureToYUV();
            // The stride returned by the native context may exceed the width; frames carry it so
            // that buffer sizing and consumers use the padded row length.
            mStride = mTextureToYUV.InitContext(mOpenGLUtils.getNativeDisplay(), mTargetWidth, mTargetHeight, mFormat);
            ALogUtil.i(TAG, "SurfaceTextureToYUVCapture: stride " + mStride + " foramt " + mFormat
                    + " oversizeWidth " + ScreenUtils.getOverrideSize().x + " oversizeHeight " + ScreenUtils.getOverrideSize().y
                    + " targetWidth " + mTargetWidth + " targetHeight " + mTargetHeight);
        }
    }

    @Override
    public void getHwContext(HWDeviceContext ctx) {
    }

    /**
     * Creates the virtual display that setDisplaySurface later points at the capture surface.
     */
    private static IBinder createDisplay() {
        return SurfaceControl.createDisplay("CloudGameJavaImageReader", true);
    }

    /**
     * Binds the surface, the projection and layer stack 0 inside one transaction; the finally
     * block closes the transaction even if a call throws. Rotation 90 or 270 projects with
     * ROTATION_90, and any other value with ROTATION_0.
     */
    private static void setDisplaySurface(IBinder display, Surface surface, Rect deviceRect, Rect displayRect) {
        SurfaceControl.openTransaction();
        try {
            SurfaceControl.setDisplaySurface(display, surface);
            SurfaceControl
                    .setDisplayProjection(display, isDeviceRotated(ScreenUtils.getRotation()) ? Surface.ROTATION_90 : Surface.ROTATION_0, deviceRect, displayRect);
            SurfaceControl.setDisplayLayerStack(display, 0);
        } finally {
            SurfaceControl.closeTransaction();
        }
    }

    private static boolean isDeviceRotated(int rotation) {
        return rotation == 90 || rotation == 270;
    }

    private static void destroyDisplay(IBinder display) {
        SurfaceControl.destroyDisplay(display);
    }

    private static void dumpHardwareBuffer(HardwareBuffer hardwareBuffer, String fileName, boolean append) {
        YuvUtils.dumpHardwareBuffer(hardwareBuffer, fileName, append);
    }

    /**
     * Runs on mRtcHandler, as registered with the SurfaceTexture, so it shares the GL context used
     * by the converter.
     */
    private final SurfaceTexture.OnFrameAvailableListener mListener =
            new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    long start = System.currentTimeMillis();
                    mOpenGLUtils.makeCurrent();
                    try {
                        // The texture is latched before the started check, so arriving buffers are
                        // consumed even while capture is stopped. A failed update is only logged,
                        // and conversion then reads whatever the texture last held.
                        surfaceTexture.updateTexImage();
                    } catch (java.lang.RuntimeException e) {
                        ALogUtil.e(TAG, "Error calling updateTexImage " + e.toString());
                    }
                    if (!mIsRecordStarted) {
                        return;
                    }

                    // The pool may be empty; a fresh FrameInfo is created then, and its buffer is
                    // allocated just below.
                    FrameInfoManager.FrameInfo frameInfo = frameInfoManager.obtain();
                    if (frameInfo == null) {
                        frameInfo = new FrameInfoManager.FrameInfo();
                    }
                    frameInfo.stride = mStride;
                    frameInfo.height = mTargetHeight;
                    frameInfo.width = mTargetWidth;
                    //申请直接内存，用于储存YUV数据
                    int requiredLength = frameInfo.stride * frameInfo.height * 3 / 2;
                    if (frameInfo.buffer == null || frameInfo.buffer.capacity() != requiredLength) {
                        frameInfo.buffer = ByteBuffer.allocateDirect(requiredLength);
                    }

                    if (mFormat == 1) {
                        frameInfo.format = GameVideoFrame.PixelFormat.NV12;
                    } else {
                        frameInfo.format = GameVideoFrame.PixelFormat.I420;
                    }
                    // Fixed rotation always reports 270 when rotation is enabled, instead of
                    // asking ScreenUtils for the current RTC rotation; disabling rotation reports
                    // 0 either way.
                    if(mIsFixedRotation){
                        frameInfo.rotation = mIsEnableRotation ? 270 : 0;
                    }else{
                        frameInfo.rotation = mIsEnableRotation ? ScreenUtils.getRtcRotation() : 0;
                    }
                    long convertStart = System.currentTimeMillis();
                    long captureElapse = convertStart - start;
                    frameInfo.captureElapse = captureElapse;
                    frameInfo.timeStamp = System.currentTimeMillis();
                    // mStreamStatistics is dereferenced without a check, so setStreamStatistics
                    // must be called before start().
                    mStreamStatistics.onCaptureFrame(captureElapse, mTargetWidth, mTargetHeight);
                    if(mStreamNode != null){
                        frameInfo.extentBuffer = mStreamNode.generateSei();
                    }

                    mOpenGLUtils.makeCurrent();
                    // Sharpness reaches the converter only while sharpening is enabled; otherwise
                    // 0 is passed.
                    mTextureToYUV.TextureToYUV(mTextureIdOES, frameInfo.buffer, mEnableSharpen ? mSharpness : 0);
                    long convertElapse = System.currentTimeMillis() - convertStart;
                    frameInfo.convertElapse = convertElapse;
                    mStreamStatistics.onConvertFrame(convertElapse);
                    // isDump() is true only on the call that crosses its two-second window and
                    // finds the property set. Any other call resets the dump budget to
                    // DUMP_FRAMECOUNT.
                    boolean isdump = isDump();
                    if (isdump && mMaxFrameDump > 0) {
                        mMaxFrameDump--;
                        String filepath = "/sdcard/" + "dump_" + frameInfo.stride + "_" + frameInfo.height + ".nv21";
                        dumpByteBuffer(frameInfo.buffer, filepath, true);
                    }

                    if (!isdump) {
                        mMaxFrameDump = DUMP_FRAMECOUNT;
                    }

                    // When six frames are already waiting, the new frame is counted as dropped and
                    // returned to the pool rather than blocking the GL thread.
                    if (!frameInfoQueue.offer(frameInfo)) {
                        imageReaderFrameStatistics.dropFrame();
                        //不需要了 释放
                        frameInfoManager.recycle(frameInfo);
                    } else {
                        imageReaderFrameStatistics.onFrame();
                    }
                }

            };

    /**
     * Appends the buffer's remaining bytes through a FileChannel; I/O errors are only printed.
     */
    private static void dumpByteBuffer(ByteBuffer buffer, String file, boolean append) {
        File dumpFile = new File(file);

        FileChannel wChannel = null;
        try {
            wChannel = new FileOutputStream(dumpFile, append).getChannel();
            wChannel.write(buffer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (wChannel != null) {
                try {
                    wChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends the whole array to the file, printing any I/O errors.
     */
    private static void dumpByteArray(byte[] buffer, String file, boolean append) {
        File dumpFile = new File(file);

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(dumpFile, append);
            stream.write(buffer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //动态控制是否开启dump ffplay -f rawvideo -pixel_format nv21 -video_size 800x1600 -i xxx.nv21
    private static boolean isDump() {
        // The system property is read at most once every 2000 ms; a value of "true" or "1" enables
        // dumping for that call only.
        boolean isDump = false;
        if ((System.currentTimeMillis()) - mLastCheckDumpTime > 2000) {
            mLastCheckDumpTime = System.currentTimeMillis();
            String dump = SystemProperties.get("debug.capture.dump", "");
            isDump = "true".equals(dump) || "1".equals(dump);
        }

        return isDump;
    }

    //在推流线程中消费帧队列数据
    private void imageProcess() {
        // The 50 ms poll timeout lets the consumer loop recheck mIsImageProcessStarted, so
        // release() can stop it within about one poll.
        FrameInfoManager.FrameInfo frameInfo;
        try {
            frameInfo = frameInfoQueue.poll(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }

        if (frameInfo != null) {
            rtcFrameStatistics.setBufferType("texturetoyuv");
            if (frameAvailableListener != null) {
                GameVideoFrame frame = new GameVideoFrame();
                frame.buffer = frameInfo.buffer;
                frame.stride = frameInfo.stride;
                frame.width = frameInfo.width;
                frame.height = frameInfo.height;
                frame.format = frameInfo.format;
                frame.rotation = frameInfo.rotation;

                // Converts the capture time from milliseconds to nanoseconds; for example, 1500 ms
                // becomes 1500000000 ns.
                frame.timestamp = (frameInfo.timeStamp * TimeUnit.MILLISECONDS.toNanos(1));
                frame.captureElapse = frameInfo.captureElapse;
                frame.convertElapse = frameInfo.convertElapse;
                frame.extentData = frameInfo.extentBuffer;
                frameAvailableListener.onFrameAvailable(frame);
                // 一帧上报后，延迟释放
                if (lastVideoFrame != null && lastVideoFrame.buffer != null) {
                    frameInfoManager.recycle(lastVideoFrame);
                }
                lastVideoFrame = frameInfo;
                rtcFrameStatistics.onFrame();
            } else {
                rtcFrameStatistics.dropFrame();
                ALogUtil.e(TAG, Thread.currentThread().getName() + "-mRecordStateListener is null");
            }
        }
    }

    @Override
    public boolean init(Context context, IFrameAvailableListener frameAvailableListener) {
        mScreenWidth = ScreenUtils.getPhysicalSize().x;
        mScreenHeight = ScreenUtils.getPhysicalSize().y;
        mTargetWidth = ScreenUtils.getPhysicalSize().x;
        mTargetHeight = ScreenUtils.getPhysicalSize().y;
        this.context = context;
        this.frameAvailableListener = frameAvailableListener;
        if (mInited) {
            ALogUtil.i(TAG, "had init");
            return true;
        }
        try {
            ALogUtil.d(TAG, "init");
            mDisplay = createDisplay();
            // Wraps the OES texture made in the constructor, and delivers frame callbacks on
            // mRtcHandler so they run on the GL thread.
            mSurfaceTexture = new SurfaceTexture(mTextureIdOES);
            mSurfaceTexture.setOnFrameAvailableListener(mListener, mRtcHandler);
            mSurfaceTexture.setDefaultBufferSize(mTargetWidth, mTargetHeight);
            mInputSurface = new Surface(mSurfaceTexture);
            Rect videoRect = new Rect();
            Rect layerStackRect = new Rect();

            Log.i(TAG, "input surface " + mInputSurface);
            // Projects the full override-size screen, centred, into a buffer of the target size.
            getDisplayProjectionArea(layerStackRect, videoRect, ScreenUtils.getOverrideSize().x, ScreenUtils.getOverrideSize().y, mTargetWidth, mTargetHeight);
            setDisplaySurface(mDisplay, mInputSurface, layerStackRect, videoRect);
            SurfaceControl.repaintEverything();

            imageReaderFrameStatistics = new FrameInfoManager.FrameStatistics("opengltoyuv");
            rtcFrameStatistics = new FrameInfoManager.FrameStatistics("RTC");

            //另起一个RTC线程，消费帧队列中的数据
            mIsImageProcessStarted = true;
            mImageProcessThread = new Thread(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_VIDEO);
                while (mIsImageProcessStarted) {
                    imageProcess();
                }
            });
            mImageProcessThread.setName("pushFrameThread");
            ALogUtil.d(TAG, "mPushRTCThread start");
            mImageProcessThread.start();
        } catch (Exception e) {
            // Stops frame processing before the partially built display and surfaces are released
            // under the lock.
            stop();
            ALogUtil.i(TAG, "Exception: " + e.toString());
            e.printStackTrace();
            // The display and surfaces made so far go, and the capture stays uninitialised.
            synchronized (mLock) {
                releaseInner();
            }
            return false;
        }
        mInited = true;
        return true;
    }


    @Override
    public void start() {
        ALogUtil.i(TAG, "start");
        mIsRecordStarted = true;
        mMaxFrameDump = DUMP_FRAMECOUNT;
    }

    @Override
    public void stop() {
        ALogUtil.i(TAG, "stop");
        mIsRecordStarted = false;
    }

    @Override
    public void changeOversize(int w, int h, int cropMode, boolean lockOrientation) {
        ALogUtil.i(TAG, String.format("Change oversize to [%dx%d] scaleMode %d lockOrientation %b",
                w, h, cropMode, lockOrientation));

        int oversizeWidth = w;
        int oversizeHeight = h;
        if (oversizeWidth == 0 || oversizeHeight == 0) {
            oversizeWidth = ScreenUtils.getOverrideSize().x;
            oversizeHeight = ScreenUtils.getOverrideSize().y;
            ALogUtil.i(TAG, String.format("Change oversize from [%dx%d] to [%dx%d]",
                    w, h, oversizeWidth, oversizeHeight));
        }

        synchronized (mLock) {
            releaseInner();

            int buffWidth = oversizeWidth;
            int buffHeight = oversizeHeight;
            // Crop mode 0 sizes the capture buffer to the physical screen; other modes size it to
            // the override size itself.
            if (0 == cropMode) {
                buffWidth = mScreenWidth;
                buffHeight = mScreenHeight;
            }
            mDisplay = createDisplay();

            mSurfaceTexture = new SurfaceTexture(mTextureIdOES);
            mSurfaceTexture.setOnFrameAvailableListener(mListener, mRtcHandler);
            mSurfaceTexture.setDefaultBufferSize(buffWidth, buffHeight);

            mInputSurface = new Surface(mSurfaceTexture);
            Log.i(TAG, "input surface " + mInputSurface);
            Rect videoRect = new Rect();
            Rect layerStackRect = new Rect();

            // Stored before the converter rebuild is posted, so initTextureToYUV applies the new
            // crop rule to the last requested target size.
            mCropMode = cropMode;
            getDisplayProjectionArea(layerStackRect, videoRect, oversizeWidth, oversizeHeight, buffWidth, buffHeight);
            setDisplaySurface(mDisplay, mInputSurface, layerStackRect, videoRect);
            reInitTextureToYUV(mSetTargetWidth, mSetTargetHeight);
        }
        // 强制重新合成画面
        SurfaceControl.repaintEverything();
    }

    /**
     * Serialises display and surface teardown and rebuild among changeOversize, release and a
     * failed init.
     */
    private final Object mLock = new Object();

    @Override
    public boolean updateResolution(int width, int height) {
        ALogUtil.i(TAG, "call updateResolution width " + width + " height " + height + " cropMode " + mCropMode);
        if (width * height == 0) {
            return false;
        }
        reInitTextureToYUV(width, height);
        return true;
    }

    /**
     * Posts the rebuild to the GL thread and returns at once; frames converted before it runs
     * still use the old size.
     */
    void reInitTextureToYUV(final int width, final int height) {
        mRtcHandler.post(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                ALogUtil.i(TAG, "reInitText2YUV updateResolution width " + width + " height " + height + " cropMode " + mCropMode);
                initTextureToYUV(width, height);
                ALogUtil.i(TAG, "reInitText2YUV updateResolution success eleasp time " + (System.currentTimeMillis() - startTime));
            }
        });
    }

    @Override
    public boolean isEnableRotation() {
        return mIsEnableRotation;
    }

    @Override
    public void setEncoderParameter(EncoderSetting encoderSetting) {

    }

    @Override
    public void enableSharpen(boolean enable, String parameters) {
        mEnableSharpen = enable;
        if (parameters != null) {
            try {
                JSONObject jsonObject = new JSONObject(parameters);
                if (jsonObject != null) {
                    if (jsonObject.has("sharpness")) {
                        if (!jsonObject.isNull("sharpness")) {
                            mSharpness = (float) jsonObject.getDouble("sharpness");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            mSharpness = 0;
        }
        ALogUtil.i(TAG, "enableSharpen " + mEnableSharpen + " sharpness:" + mSharpness + " parm : " + parameters);
    }

    @Override
    public void enableRotation(boolean enable) {
        mIsEnableRotation = enable;
    }

    @Override
    public void release() {
        ALogUtil.i(TAG, "release start");
        synchronized (mLock) {
            releaseInner();
        }

        mIsImageProcessStarted = false;
        if (mImageProcessThread != null) {
            try {
                mImageProcessThread.join();
                mImageProcessThread.interrupt();
            } catch (InterruptedException e) {
                ALogUtil.i(TAG, "release " + e.toString());
                e.printStackTrace();
            }
        }

        // GL objects must be deleted on the thread that owns the context, so this runs on
        // mRtcHandler and blocks until it finishes.
        if (mTextureIdOES > 0) {
            BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "release opengl " + mTextureIdOES);
                    OpenGLUtils.deleteTexture(mTextureIdOES);
                    mOpenGLUtils.release();
                    mTextureIdOES = 0;
                    if (null != mTextureToYUV){
                        mTextureToYUV.UninitContext();
                        mTextureToYUV = null;
                    }
                }
            });
            blockingRunnable.postAndWait(mRtcHandler, 0);
        }

        // quitSafely lets any queued GL work finish before the looper exits, and join then waits
        // for the thread to end.
        if (mRtcHandlerThread != null) {
            try {
                mRtcHandlerThread.quitSafely();
                mRtcHandlerThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ALogUtil.i(TAG, "release end");
    }

    @Override
    public boolean isBlackFrame(GameVideoFrame videoFrame) {
        boolean isBlack = false;
        if (videoFrame.buffer != null) {
            isBlack = YuvUtils.isGrayFullBlack(videoFrame.buffer, videoFrame.stride, videoFrame.height, 0.95f);
        }
        return isBlack;
    }

    @Override
    public void fixedRotation(boolean fixed) {
        mIsFixedRotation = fixed;
    }

    @Override
    public void setStreamStatistics(StreamStatistics streamStatistics) {
        mStreamStatistics = streamStatistics;
    }

    /**
     * Releases the display and both surfaces and drops any queued frames without returning them to
     * the pool. The fields keep their references, and mInited is cleared.
     */
    private void releaseInner() {
        if (mDisplay != null) {
            destroyDisplay(mDisplay);
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        if (mInputSurface != null) {
            mInputSurface.release();
        }
        if (frameInfoQueue != null) {
            frameInfoQueue.clear();
        }
        mInited = false;
    }

    /**
     * Centres the captured area inside the target buffer, swapping both sizes first when the
     * device is rotated. For a 1080x2400 target and a 720x1600 capture, left=(1080-720)/2=180 and
     * top=(2400-1600)/2=400, so displayRect becomes (180,400,900,2000) while layerStackRect stays
     * (0,0,720,1600).
     */
    private void getDisplayProjectionArea(Rect layerStackRect, Rect displayRect, int oversizeWidth, int oversizeHeight, int targetWidth, int targetHeight) {
        int width = targetWidth;
        int height = targetHeight;

        int capWidth = oversizeWidth;
        int capHeight = oversizeHeight;

        if (ScreenUtils.isDeviceRotated()) {
            int tmp = width;
            width = height;
            height = tmp;

            tmp = capWidth;
            capWidth = capHeight;
            capHeight = tmp;
        }
        // 投射区域在目标画面中居中
        int left = (width - capWidth) / 2;
        int top = (height - capHeight) / 2;
        int right = left + capWidth;
        int bottom = top + capHeight;

        layerStackRect.set(0, 0, capWidth, capHeight);
        displayRect.set(left, top, right, bottom);
        ALogUtil.i(TAG, "getDisplayProjectionArea layerStackRect:" + layerStackRect.toString() + "displayRect:" + displayRect.toString());
    }
}
