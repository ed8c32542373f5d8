/*
 * The constructor starts a video-priority GL thread and creates the EGL context and OES texture on
 * it; init then builds a virtual display whose projection feeds a SurfaceTexture on that texture.
 * Each SurfaceTexture callback runs on the GL thread, latches the image, fills a pooled FrameInfo,
 * lets drawFrame choose the texture and passes it to deliverFrame, which wraps it in a
 * GameVideoFrame for the listener. The requested size, oversize area and crop mode combine into
 * the target size; changes after init rebuild the display on the GL thread. Subclasses replace
 * drawFrame, frameTransform and releaseGL, and release ends the GL thread together with its
 * context.
 */
package com.android.streamingengine.Bytedance;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.view.Surface;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.cloudgame.utils.BlockingRunnable;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.YuvUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.StreamManager.IFrameAvailableListener;
import com.android.streamingengine.StreamManager.IFrameCapture;
import com.android.streamingengine.StreamManager.StreamNode;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Capture type 3: a virtual display projects the screen into a SurfaceTexture, and each frame is
 * handed on as that OES texture (format 11) with its transform, carrying the StreamNode's SEI.
 * A texture can only be read in this capture's GL context and only until the next
 * updateTexImage, so each frame reaches the listener on the GL thread, with the context current,
 * before the next updateTexImage.
 */
public class SurfaceTextureCapture implements IFrameCapture {
    private static final String TAG = "SurfaceTextureCapture";
    // side of the copy isBlackFrame reads back
    private static final int BLACK_CHECK_SIZE = 64;
    /**
     * Six pooled FrameInfo objects; when the pool is empty onFrameAvailable makes a fresh one
     * instead of dropping the frame.
     */
    private final int frameBufferSize = 6;

    /**
     * Every GL call, SurfaceTexture callback and display rebuild runs on this one thread, since
     * the EGL context is current only there.
     */
    private final HandlerThread mGLThread = new HandlerThread(TAG, android.os.Process.THREAD_PRIORITY_VIDEO);
    protected final Handler mGLHandler;
    protected OpenGLUtils mOpenGLUtils;
    protected int mTextureIdOES;
    private SurfaceTexture mSurfaceTexture;
    private Surface mInputSurface;
    private IBinder mDisplay;
    /**
     * Overwritten by getTransformMatrix on every frame; frameTransform hands on a clone so a
     * delivered frame keeps its values.
     */
    protected final float[] mTransform = new float[16];

    protected final FrameInfoManager frameInfoManager = new FrameInfoManager(frameBufferSize);
    /**
     * The frame delivered last, kept out of the pool until the next frame has been delivered.
     */
    protected FrameInfoManager.FrameInfo lastVideoFrame = null;
    private FrameInfoManager.FrameStatistics captureFrameStatistics = new FrameInfoManager.FrameStatistics("surfacetexture");
    private FrameInfoManager.FrameStatistics rtcFrameStatistics = new FrameInfoManager.FrameStatistics("RTC");
    private IFrameAvailableListener frameAvailableListener;
    private StreamStatistics mStreamStatistics;
    private final StreamNode mStreamNode;
    protected int mFrameFormat = GameVideoFrame.PixelFormat.TEXTURE_OES;

    /**
     * Written by start and stop on the caller's thread and read on the GL thread for each frame.
     */
    private volatile boolean mIsRecordStarted = false;
    private boolean mIsEnableRotation = true;
    private boolean mIsFixedRotation = false;
    /**
     * Decides whether a size change must also rebuild the display.
     */
    private boolean mInited = false;
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * The part of the screen that is captured; it starts as the override size and is changed by
     * changeOversize.
     */
    private int mOversizeWidth;
    private int mOversizeHeight;
    /**
     * The size asked for through updateResolution, starting at the physical screen size;
     * mTargetWidth and mTargetHeight hold what updateTargetSize derives from it.
     */
    private int mSetTargetWidth;
    private int mSetTargetHeight;
    protected int mTargetWidth;
    protected int mTargetHeight;
    private int mCropMode = 0;

    private BaseFilter mBlackCheckFilter;
    private int mBlackCheckTexture;

    public SurfaceTextureCapture(StreamNode node) {
        // May be null, as SurfaceTexture2DCapture passes; frames then carry no SEI.
        mStreamNode = node;
        readScreenSize();
        mSetTargetWidth = mScreenWidth;
        mSetTargetHeight = mScreenHeight;
        // The target size is valid before the GL thread or the display exist.
        updateTargetSize();
        mGLThread.start();
        mGLHandler = new Handler(mGLThread.getLooper());
        // Creates an ES 3 context and keeps it current on mGLThread, so the OES texture and every
        // later GL object belong to it.
        runOnGLThread(() -> {
            mOpenGLUtils = new OpenGLUtils(3);
            mOpenGLUtils.makeCurrent();
            mTextureIdOES = OpenGLUtils.createTextureOES();
            ALogUtil.i(TAG, "GL ready, OES texture " + mTextureIdOES);
        });
    }

    private void runOnGLThread(Runnable task) {
        new BlockingRunnable(task).postAndWait(mGLHandler, 0);
    }

    private void readScreenSize() {
        // Called again by init, so the sizes reflect the screen at that time and not only at
        // construction.
        mScreenWidth = ScreenUtils.getPhysicalSize().x;
        mScreenHeight = ScreenUtils.getPhysicalSize().y;
        mOversizeWidth = ScreenUtils.getOverrideSize().x;
        mOversizeHeight = ScreenUtils.getOverrideSize().y;
    }

    /**
     * Crop mode 0 takes the requested size as it is. Any other mode fits the oversize area's
     * aspect inside it, sides rounded down to even numbers: 1920x1080 asked with a 2400x1080 area
     * gives 1920x864.
     */
    private void updateTargetSize() {
        int width = mSetTargetWidth;
        int height = mSetTargetHeight;
        if (mCropMode != 0) {
            // Compares aspect ratios by cross-multiplying integers: a wider request shrinks the
            // width, a taller one the height, and an equal one stays. For example 1080x1920 with a
            // 2400x1080 area gives 1166400 < 4608000, so height becomes 1080*1080/2400 = 486.
            if (width * mOversizeHeight > mOversizeWidth * height) {
                width = height * mOversizeWidth / mOversizeHeight;
            } else if (width * mOversizeHeight < mOversizeWidth * height) {
                height = width * mOversizeHeight / mOversizeWidth;
            }
            // Clearing bit 0 rounds down to even, for example 865 to 864.
            width &= ~1;
            height &= ~1;
        }
        mTargetWidth = width;
        mTargetHeight = height;
    }

    /**
     * The projection SurfaceTextureToYUVCapture makes, scaled to the target size: the oversize area
     * centred in a frame of the physical screen size (crop mode 0) or of the area itself, then
     * that frame scaled to the target. Sizes are swapped while the device is rotated.
     */
    private void getDisplayProjectionArea(Rect layerStackRect, Rect displayRect) {
        // Example, crop mode 0, not rotated: screen 2400x1080, area 2000x1080, target 1920x1080
        // give left 200, top 0 and displayRect 160,0,1760,1080, so the area fills 1600x1080 of the
        // target.
        int frameWidth = mCropMode == 0 ? mScreenWidth : mOversizeWidth;
        int frameHeight = mCropMode == 0 ? mScreenHeight : mOversizeHeight;
        int capWidth = mOversizeWidth;
        int capHeight = mOversizeHeight;
        int targetWidth = mTargetWidth;
        int targetHeight = mTargetHeight;
        // All three sizes are swapped so the rectangles match the ROTATION_90 projection
        // setupDisplay uses while rotated.
        if (ScreenUtils.isDeviceRotated()) {
            int tmp = frameWidth;
            frameWidth = frameHeight;
            frameHeight = tmp;
            tmp = capWidth;
            capWidth = capHeight;
            capHeight = tmp;
            tmp = targetWidth;
            targetWidth = targetHeight;
            targetHeight = tmp;
        }
        int left = (frameWidth - capWidth) / 2;
        int top = (frameHeight - capHeight) / 2;
        // The source is the area's size from the origin of the layer stack.
        layerStackRect.set(0, 0, capWidth, capHeight);
        displayRect.set(left * targetWidth / frameWidth, top * targetHeight / frameHeight,
                (left + capWidth) * targetWidth / frameWidth, (top + capHeight) * targetHeight / frameHeight);
        ALogUtil.i(TAG, "projection " + layerStackRect + " to " + displayRect + " in " + targetWidth + "x" + targetHeight);
    }

    /**
     * Once the display exists, the size changes on the GL thread together with the display, so no
     * frame of the old display gets the new size.
     */
    private void applyTargetSize() {
        // Before init there is no display, so only the numbers change and init builds the display
        // from them.
        if (mInited) {
            runOnGLThread(() -> {
                updateTargetSize();
                setupDisplay();
            });
        } else {
            updateTargetSize();
        }
    }

    /**
     * (Re)builds the virtual display and its SurfaceTexture at the target size. GL thread.
     */
    private void setupDisplay() {
        // Tears down any previous display first; callbacks still queued from its SurfaceTexture
        // are then ignored by the check in onFrameAvailable.
        releaseDisplay();
        try {
            mDisplay = SurfaceControl.createDisplay("CloudGameSurfaceTexture", true);
            // The SurfaceTexture is attached to mTextureIdOES, which exists only in this thread's
            // context.
            mSurfaceTexture = new SurfaceTexture(mTextureIdOES);
            // Callbacks are posted to mGLHandler, so onFrameAvailable always runs on the GL
            // thread.
            mSurfaceTexture.setOnFrameAvailableListener(mListener, mGLHandler);
            // The display renders into buffers of the target size, so every frame arrives at that
            // size.
            mSurfaceTexture.setDefaultBufferSize(mTargetWidth, mTargetHeight);
            mInputSurface = new Surface(mSurfaceTexture);
        } catch (RuntimeException e) {
            ALogUtil.e(TAG, "display setup failed: " + e);
            return;
        }
        Rect layerStackRect = new Rect();
        Rect displayRect = new Rect();
        getDisplayProjectionArea(layerStackRect, displayRect);
        // The finally makes closeTransaction clear this thread's transaction even if a setter
        // throws.
        SurfaceControl.openTransaction();
        try {
            SurfaceControl.setDisplaySurface(mDisplay, mInputSurface);
            SurfaceControl.setDisplayProjection(mDisplay, ScreenUtils.isDeviceRotated() ? Surface.ROTATION_90 : Surface.ROTATION_0, layerStackRect, displayRect);
            SurfaceControl.setDisplayLayerStack(mDisplay, 0);
        } finally {
            SurfaceControl.closeTransaction();
        }
        // Forces a composition so the new display receives a first frame even when the screen is
        // still.
        SurfaceControl.repaintEverything();
    }

    private void releaseDisplay() {
        if (mDisplay != null) {
            SurfaceControl.destroyDisplay(mDisplay);
            mDisplay = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    private final SurfaceTexture.OnFrameAvailableListener mListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // captureElapse covers the time from this callback's start until the image is latched.
            long captureStart = System.currentTimeMillis();
            // a frame of a SurfaceTexture already replaced by setupDisplay
            if (surfaceTexture != mSurfaceTexture) {
                return;
            }
            // updateTexImage needs the context that owns the OES texture to be current.
            mOpenGLUtils.makeCurrent();
            try {
                // The image is latched before the started check, so frames that arrive while
                // stopped are still consumed.
                surfaceTexture.updateTexImage();
            } catch (RuntimeException e) {
                ALogUtil.e(TAG, "updateTexImage failed: " + e);
                return;
            }
            if (!mIsRecordStarted) {
                return;
            }
            surfaceTexture.getTransformMatrix(mTransform);
            // obtain returns null when all pooled frames are taken.
            FrameInfoManager.FrameInfo frameInfo = frameInfoManager.obtain();
            if (frameInfo == null) {
                frameInfo = new FrameInfoManager.FrameInfo();
            }
            long convertStart = System.currentTimeMillis();
            frameInfo.captureElapse = convertStart - captureStart;
            // setStreamStatistics must have been called before frames arrive while started.
            mStreamStatistics.onCaptureFrame(frameInfo.captureElapse, mTargetWidth, mTargetHeight);
            // drawFrame still sees the size the pooled frame had when last used
            frameInfo.textureID = drawFrame(frameInfo);
            frameInfo.convertElapse = System.currentTimeMillis() - convertStart;
            mStreamStatistics.onConvertFrame(frameInfo.convertElapse);
            frameInfo.width = mTargetWidth;
            frameInfo.height = mTargetHeight;
            frameInfo.stride = mTargetWidth;
            frameInfo.format = mFrameFormat;
            // A fixed rotation always reports 270 and otherwise the current RTC rotation is used;
            // with rotation disabled both report 0.
            if (mIsFixedRotation) {
                frameInfo.rotation = mIsEnableRotation ? 270 : 0;
            } else {
                frameInfo.rotation = mIsEnableRotation ? ScreenUtils.getRtcRotation() : 0;
            }
            // Milliseconds here; deliverFrame converts to nanoseconds.
            frameInfo.timeStamp = System.currentTimeMillis();
            // Without a StreamNode the frame carries no SEI.
            frameInfo.extentBuffer = mStreamNode != null ? mStreamNode.generateSei() : null;
            captureFrameStatistics.onFrame();
            deliverFrame(frameInfo);
        }
    };

    /**
     * The texture this frame is handed on in. Here the OES texture itself.
     */
    protected int drawFrame(FrameInfoManager.FrameInfo frameInfo) {
        // No copy is made, so each frame shares the one OES texture and frameInfo is not used.
        return mTextureIdOES;
    }

    /**
     * The texture transform handed on with the frame.
     */
    protected float[] frameTransform() {
        return mTransform.clone();
    }

    private void deliverFrame(FrameInfoManager.FrameInfo frameInfo) {
        // Without a listener the frame goes straight back to the pool and counts as dropped.
        if (frameAvailableListener == null) {
            rtcFrameStatistics.dropFrame();
            frameInfoManager.recycle(frameInfo);
            ALogUtil.e(TAG, "no frame listener");
            return;
        }
        GameVideoFrame frame = new GameVideoFrame();
        frame.textureId = frameInfo.textureID;
        frame.transform = frameTransform();
        // The listener receives the context that owns the texture.
        frame.eglContext14 = mOpenGLUtils.getEglContext();
        frame.width = frameInfo.width;
        frame.height = frameInfo.height;
        frame.stride = frameInfo.stride;
        frame.format = frameInfo.format;
        frame.rotation = frameInfo.rotation;
        // For example 1500 ms times 1000000 gives 1500000000 ns.
        frame.timestamp = frameInfo.timeStamp * TimeUnit.MILLISECONDS.toNanos(1);
        frame.captureElapse = frameInfo.captureElapse;
        frame.convertElapse = frameInfo.convertElapse;
        frame.extentData = frameInfo.extentBuffer;
        frameAvailableListener.onFrameAvailable(frame);
        // the previous frame goes back to the pool only now, so its texture stayed intact
        if (lastVideoFrame != null) {
            frameInfoManager.recycle(lastVideoFrame);
        }
        lastVideoFrame = frameInfo;
        rtcFrameStatistics.onFrame();
    }

    @Override
    public boolean init(Context context, IFrameAvailableListener listener) {
        // The listener is replaced even on a repeated init.
        frameAvailableListener = listener;
        if (mInited) {
            ALogUtil.i(TAG, "had init");
            return true;
        }
        // Re-reads the screen, so an oversize area set by changeOversize before init is replaced
        // by the override size.
        readScreenSize();
        updateTargetSize();
        runOnGLThread(this::setupDisplay);
        mInited = true;
        return true;
    }

    @Override
    public void start() {
        ALogUtil.i(TAG, "start");
        // Only gates delivery; the display has been producing frames since init.
        mIsRecordStarted = true;
    }

    @Override
    public void stop() {
        ALogUtil.i(TAG, "stop");
        mIsRecordStarted = false;
    }

    /**
     * A width or height of 0 keeps the current oversize area.
     */
    @Override
    public void changeOversize(int width, int height, int cropMode, boolean lockOrientation) {
        ALogUtil.i(TAG, "changeOversize " + width + "x" + height + " cropMode " + cropMode);
        if (width != 0 && height != 0) {
            mOversizeWidth = width;
            mOversizeHeight = height;
        }
        // The crop mode is taken even when the size is 0.
        mCropMode = cropMode;
        applyTargetSize();
    }

    @Override
    public boolean updateResolution(int width, int height) {
        ALogUtil.i(TAG, "updateResolution " + width + "x" + height + " cropMode " + mCropMode);
        // Rejects a request whose width or height is 0.
        if (width * height == 0) {
            return false;
        }
        mSetTargetWidth = width;
        mSetTargetHeight = height;
        applyTargetSize();
        return true;
    }

    @Override
    public void getHwContext(HWDeviceContext ctx) {
        ctx.eglCtx = mOpenGLUtils.getEglContext();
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
        mIsFixedRotation = fixed;
    }

    @Override
    public void enableSharpen(boolean enable, String jsonParams) {
    }

    @Override
    public void setEncoderParameter(EncoderSetting setting) {
    }

    /**
     * For OES frames, on the GL thread: the texture drawn to a 64x64 copy and read back, black when
     * 95% of its luma is.
     */
    @Override
    public boolean isBlackFrame(GameVideoFrame videoFrame) {
        // Any other format, such as the TEXTURE_2D frames of SurfaceTexture2DCapture, always
        // counts as not black.
        if (videoFrame.format != GameVideoFrame.PixelFormat.TEXTURE_OES) {
            return false;
        }
        // Made on the first check in the context current on the calling thread and freed in
        // release.
        if (mBlackCheckFilter == null) {
            mBlackCheckFilter = new BaseFilter(ScreenFilter.screen_vert, ScreenFilter.screen_frag);
            mBlackCheckTexture = OpenGLUtils.createTexture2D(BLACK_CHECK_SIZE, BLACK_CHECK_SIZE);
        }
        // A failed draw counts as not black.
        if (!mBlackCheckFilter.draw(videoFrame.textureId, videoFrame.transform, mBlackCheckTexture, BLACK_CHECK_SIZE, BLACK_CHECK_SIZE)) {
            return false;
        }
        ByteBuffer rgba = ByteBuffer.allocateDirect(BLACK_CHECK_SIZE * BLACK_CHECK_SIZE * 4);
        // Reads what the filter drew: 64*64*4 = 16384 bytes of RGBA.
        GLES20.glReadPixels(0, 0, BLACK_CHECK_SIZE, BLACK_CHECK_SIZE, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // I420 takes 64*64*3/2 = 6144 bytes: full-size luma plus two quarter-size chroma planes.
        ByteBuffer i420 = ByteBuffer.allocate(BLACK_CHECK_SIZE * BLACK_CHECK_SIZE * 3 / 2);
        YuvUtils.rgbaToI420(rgba, BLACK_CHECK_SIZE, BLACK_CHECK_SIZE, BLACK_CHECK_SIZE, i420, false);
        return YuvUtils.isGrayFullBlack(i420, BLACK_CHECK_SIZE, BLACK_CHECK_SIZE, 0.95f);
    }

    @Override
    public void setStreamStatistics(StreamStatistics statistics) {
        mStreamStatistics = statistics;
    }

    @Override
    public void release() {
        ALogUtil.i(TAG, "release");
        // Stops delivery before the display and textures go away.
        mIsRecordStarted = false;
        // Textures and filters are deleted on the GL thread while their context is still current,
        // and the context is released last.
        runOnGLThread(() -> {
            releaseDisplay();
            releaseGL();
            if (mBlackCheckFilter != null) {
                mBlackCheckFilter.release();
                OpenGLUtils.deleteTexture(mBlackCheckTexture);
                mBlackCheckFilter = null;
            }
            if (mTextureIdOES > 0) {
                OpenGLUtils.deleteTexture(mTextureIdOES);
                mTextureIdOES = 0;
            }
            mOpenGLUtils.release();
        });
        // quitSafely lets already queued messages run first, and join waits until the thread has
        // ended.
        mGLThread.quitSafely();
        try {
            mGLThread.join();
        } catch (InterruptedException e) {
            ALogUtil.e(TAG, "release " + e);
        }
        lastVideoFrame = null;
        // Cleared, but the GL thread and its context are gone.
        mInited = false;
    }

    /**
     * Frees what drawFrame made. GL thread.
     */
    protected void releaseGL() {
    }
}
