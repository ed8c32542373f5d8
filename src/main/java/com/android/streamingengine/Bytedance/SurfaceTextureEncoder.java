package com.android.streamingengine.Bytedance;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.Surface;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.StreamManager.IFrameAvailableListener;
import com.android.streamingengine.StreamManager.IFrameCapture;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SurfaceTextureEncoder implements IFrameCapture {
    private static final String TAG = "SurfaceTextureEncoder";
    private static SurfaceTextureEncoder instance = null;
    private final HandlerThread mRtcHandlerThread = new HandlerThread("SurfaceTextureEncoder", Process.THREAD_PRIORITY_VIDEO);
    private boolean mIsEnableRotation = true;
    private RtcHandler mRtcHandler;
    private IFrameAvailableListener frameAvailableListener;
    private EncoderSetting mEncoderSetting;
    private MediaCodec mCodec;
    private Surface mSurface;
    private int mOverrideWidth = ScreenUtils.getOverrideSize().x;
    private int mOverrideHeight = ScreenUtils.getOverrideSize().y;
    private int mTargetWidth = ScreenUtils.getOverrideSize().x;
    private int mTargetHeight = ScreenUtils.getOverrideSize().y;
    private Context context;
    private IBinder mDisplay;
    private ByteBuffer mCodecConfig;
    private final AtomicBoolean resetEncoder = new AtomicBoolean();
    private final AtomicBoolean stopEncoder = new AtomicBoolean();
    // video codec type
    private VideoEncoderType mVideoCodecType = VideoEncoderType.VIDEO_PICTURE_TYPE_H264;

    private HandlerThread mHandlerThread = new HandlerThread("VideoEncoder");
    private Handler mHandler;
    private StreamStatistics mStreamStatistics = null;

    public SurfaceTextureEncoder() {
        if (mRtcHandler == null) {
            mRtcHandlerThread.start();
            mRtcHandler = new RtcHandler(mRtcHandlerThread.getLooper());
        }
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mEncoderSetting = new EncoderSetting(true);
        ALogUtil.i(TAG, "SurfaceTextureEncoder");
    }

    /**
     * Created lazily. The constructor starts both handler threads.
     */
    public static SurfaceTextureEncoder getInstance() {
        if (instance == null) {
            synchronized (SurfaceTextureEncoder.class) {
                if (instance == null) {
                    instance = new SurfaceTextureEncoder();
                }
            }
        }
        return instance;
    }

    private static IBinder createDisplay() {
        return SurfaceControl.createDisplay("ByteCloudGame", /* secure = */true);
    }

    private static boolean isDeviceRotated(int rotation) {
        return rotation == 90 || rotation == 270;
    }

    private static void destroyDisplay(IBinder display) {
        SurfaceControl.destroyDisplay(display);
    }

    @Override
    public void getHwContext(HWDeviceContext ctx) {

    }

    @Override
    public void enableSharpen(boolean enable, String jsonParams) {

    }

    @Override
    public boolean isBlackFrame(GameVideoFrame videoFrame) {
        return false;
    }

    @Override
    public boolean init(Context context, IFrameAvailableListener frameAvailableListener) {
        if (context != null) {
            this.context = context;
        }
        if (null != frameAvailableListener) {
            this.frameAvailableListener = frameAvailableListener;
        }
        // streamScreen reads the override size again on every rebuild, so these values last only
        // until the first build.
        mOverrideWidth = ScreenUtils.getPhysicalSize().x;
        mOverrideHeight = ScreenUtils.getPhysicalSize().y;
        return true;
    }

    @Override
    public void start() {
        ALogUtil.i(TAG, "start encoder [" + Thread.currentThread().getName() + "]");
        // Drops a not yet started loop so repeated starts queue only one. The single handler
        // thread runs loops one after another.
        mHandler.removeCallbacks(mStreamRunnable);
        stopEncoder.set(false);
        mHandler.post(mStreamRunnable);
    }

    @Override
    public void stop() {
        ALogUtil.i(TAG, "stop encoder [" + Thread.currentThread().getName() + "]");
        if (null != mHandler) {
            stopEncoder.set(true);
            // A running loop sees the flag within one dequeue timeout. removeCallbacks only drops
            // a loop not yet started.
            mHandler.removeCallbacks(mStreamRunnable);
        }
    }

    @Override
    public void setEncoderParameter(EncoderSetting setting) {
        // The pair is applied only when 1 <= min <= max <= 51, the H.264/HEVC QP limit. Otherwise
        // both previous values stay.
        if (0 < setting.min_qp && setting.min_qp <= setting.max_qp && setting.max_qp <= 51) {
            ALogUtil.i(TAG, "setParameters qp_min:" + setting.min_qp + " qp_max:" + setting.max_qp);
            mEncoderSetting.min_qp = setting.min_qp;
            mEncoderSetting.max_qp = setting.max_qp;
        }
        // Bitrate is in kbps and is multiplied by 1000 when used. The stored value must be at
        // least 1000, while the live update below takes any positive value.
        if (setting.bitrate >= 1000) {
            mEncoderSetting.bitrate = setting.bitrate;
        }

        // Only 30 or 60 fps are accepted. Any other value keeps the previous rate.
        if (setting.max_fps == 30 || setting.max_fps == 60) {
            mEncoderSetting.max_fps = setting.max_fps;
        }
        // Any known codec type forces a rebuild, even if it equals the current one.
        if (setting.encoder_type != VideoEncoderType.VIDEO_PICTURE_TYPE_UNKNOWN) {
            mEncoderSetting.encoder_type = setting.encoder_type;
            mVideoCodecType = setting.encoder_type;
            ALogUtil.i(TAG, "MIME:" + mEncoderSetting.encoder_type);
            resetEncoder.set(true);
        }
        // Applied to a running codec without a rebuild. Failures are dropped silently.
        if (mCodec != null) {
            try {
                Bundle params = new Bundle();
                if (setting.force_keyframe) {
                    // The key's presence requests the sync frame; the value 0 is not used.
                    params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                }
                if (setting.bitrate > 0) {
                    params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, setting.bitrate * 1000);
                }
                mCodec.setParameters(params);
                // Makes the virtual display produce a new frame, so a static screen still feeds
                // the encoder after the change.
                SurfaceControl.repaintEverything();
                ALogUtil.i(TAG, "setParameters key:" + setting.force_keyframe + " bitrate:" + setting.bitrate * 1000);
            } catch (Exception e) {
                return;
            }
        }
    }

    @Override
    public void changeOversize(int width, int height, int cropMode, boolean lockOrientation) {
        // A zero width or height is ignored and leaves the target size unchanged.
        if (width*height==0) {
            return;
        }

        ALogUtil.i(TAG, "changeOversize " + width + "x" + height);

        mTargetWidth = width;
        mTargetHeight = height;
        resetEncoder.set(true);
    }

    @Override
    public boolean updateResolution(int width, int height) {
        if (width * height == 0) {
            return false;
        }
        ALogUtil.i(TAG, "updateResolution " + width + "x" + height);
        mTargetWidth = width;
        mTargetHeight = height;
        resetEncoder.set(true);
        return true;
    }

    @Override
    public boolean isEnableRotation() {
        return mIsEnableRotation;
    }

    @Override
    public void enableRotation(boolean enable) {
        mIsEnableRotation = enable;
        ALogUtil.i(TAG, "enableRotation " + enable);
    }

    @Override
    public void release() {
        ALogUtil.i(TAG, "release video encoder start");
        stop();
        if (null != mRtcHandlerThread) {
            try {
                // quitSafely lets messages already due run, and join waits for the thread to end.
                mRtcHandlerThread.quitSafely();
                mRtcHandlerThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quitSafely();
        }
        ALogUtil.i(TAG, "release video encoder success");
    }

    @Override
    public void fixedRotation(boolean enable) {

    }

    @Override
    public void setStreamStatistics(StreamStatistics streamStatistics) {
        mStreamStatistics = streamStatistics;
    }

    // recreates the encoder and display until encode() reports that streaming should stop
    private void streamScreen() throws IOException {
        try {
            boolean alive;
            do {
                try {
                    mOverrideWidth = ScreenUtils.getOverrideSize().x;
                    mOverrideHeight = ScreenUtils.getOverrideSize().y;
                    String mime = "video/hevc";
                    if (mVideoCodecType == VideoEncoderType.VIDEO_PICTURE_TYPE_H264) {
                        mime = "video/avc";
                    }
                    MediaFormat format = MediaFormat.createVideoFormat(mime, mTargetWidth, mTargetHeight);
                    format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, mEncoderSetting.bitrate * 1000);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, mEncoderSetting.max_fps);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    // A key frame every 3 seconds.
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
                    // qcom config
                    format.setInteger("vendor.qti-ext-enc-qp-range.qp-i-min", mEncoderSetting.min_qp);
                    format.setInteger("vendor.qti-ext-enc-qp-range.qp-i-max", mEncoderSetting.max_qp);
                    format.setInteger("vendor.qti-ext-enc-qp-range.qp-p-min", mEncoderSetting.min_qp);
                    format.setInteger("vendor.qti-ext-enc-qp-range.qp-p-max", mEncoderSetting.max_qp);

                    mCodec = createMediaCodec(mime, null);
                    mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                    mSurface = mCodec.createInputSurface();
                    // Destroys the previous virtual display so only one exists, bound to the new
                    // input surface.
                    if (mDisplay != null) {
                        destroyDisplay(mDisplay);
                    }
                    mDisplay = createDisplay();
                    Rect contentRect = new Rect();
                    Rect videoRect = new Rect();
                    // The content rect is the screen override size and the video rect is the
                    // encoder size. For example, a 1080x2400 screen is scaled into a 720x1600
                    // frame.
                    getDisplayProjectionArea(contentRect, videoRect, mOverrideWidth, mOverrideHeight, mTargetWidth, mTargetHeight);
                    setDisplaySurface(mDisplay, mSurface, contentRect, videoRect, 0);
                    mCodec.start();
                    alive = encode();
                    mCodec.stop();
                } catch (IllegalStateException | IllegalArgumentException | IOException e) {
                    e.printStackTrace();
                    // A failed build is tried again after the dequeue timeout, until stop().
                    alive = !stopEncoder.get();
                    if (alive) SystemClock.sleep(100);
                } finally {
                    try {
                        // Runs whether encode finished or threw, so each codec is released before
                        // the next one is made. Errors are caught broadly because mCodec may be
                        // null or already released.
                        mCodec.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (null != mSurface) {
                        mSurface.release();
                    }
                }
            } while (alive);
        } finally {
            try {
                mCodec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mDisplay != null) {
                destroyDisplay(mDisplay);
            }
        }
    }

    private boolean encode() throws IOException, IllegalStateException {
        boolean eof = false;
        boolean alive = true;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        while (!eof) {
            if (stopEncoder.get()) {
                alive = false;
                break;
            }

            // The 100000 us (100 ms) timeout sets how soon the stop and reset flags are seen.
            // Negative ids, such as try-again or format-changed, skip buffer handling.
            int outputBufferId = mCodec.dequeueOutputBuffer(bufferInfo, 100000);

            // Leaving the loop here returns true, so streamScreen rebuilds the codec and display
            // with the current target size and MIME.
            if (resetEncoder.get()) {
                ALogUtil.i(TAG, "encoder need reset");
                resetEncoder.set(false);
                break;
            }
            eof = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if (eof) {
                ALogUtil.i(TAG, "BUFFER_FLAG_END_OF_STREAM");
            }
            try {
                if (outputBufferId >= 0) {
                    ByteBuffer codecBuffer = mCodec.getOutputBuffer(outputBufferId);
                    // BUFFER_FLAG_KEY_FRAME is bit value 1, so comparing the masked flags with 1
                    // matches key frames.
                    boolean key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 1;
                    // The codec config buffer is kept in a copy and later put in front of every
                    // key frame, so each key frame can be decoded on its own.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        if (codecBuffer != null) {
                            mCodecConfig = ByteBuffer.allocateDirect(bufferInfo.size);
                            mCodecConfig.put(codecBuffer);
                            mCodecConfig.rewind();
                            ALogUtil.i(TAG, "CodecBuffer " + mCodecConfig);
                        }
                    }

                    // The config copy above drains codecBuffer, so a codec config buffer has
                    // nothing remaining here and is never forwarded as a frame of its own. It
                    // lands in the else branch instead.
                    if (null != frameAvailableListener && codecBuffer != null && codecBuffer.remaining() != 0) {
                        GameVideoFrame frame = new GameVideoFrame();
                        ByteBuffer buffer;
                        // Config plus frame share one buffer. For example, 30 config bytes and a
                        // 5000 byte key frame give a 5030 byte buffer.
                        if (key && mCodecConfig != null) {
                            buffer = ByteBuffer.allocateDirect(codecBuffer.remaining() + mCodecConfig.remaining());
                            buffer.put(mCodecConfig);
                            buffer.put(codecBuffer);
                            buffer.rewind();
                            // The put above consumed mCodecConfig, so it is rewound to be reused
                            // for the next key frame.
                            mCodecConfig.rewind();
                            long cost = System.nanoTime()/1000 - bufferInfo.presentationTimeUs;
                            ALogUtil.i(TAG, "encode key frame " + buffer + " spend " + cost);
                        } else {
                            buffer = ByteBuffer.allocateDirect(codecBuffer.remaining());
                            buffer.put(codecBuffer);
                            buffer.rewind();
                        }

                        frame.buffer = buffer;
                        frame.stride = mTargetWidth;
                        frame.width = mTargetWidth;
                        frame.height = mTargetHeight;
                        // 4 for H.264, 5 for H.265
                        frame.format = mVideoCodecType == VideoEncoderType.VIDEO_PICTURE_TYPE_H264 ? GameVideoFrame.PixelFormat.AVC : GameVideoFrame.PixelFormat.HEVC;
                        // 1 for key frame, 2 for other frames
                        frame.frameType = key ? 1 : 2;
                        // Rotation is 0 when rotation is disabled.
                        frame.rotation = mIsEnableRotation ? ScreenUtils.getRtcRotation() : 0;
                        // Microseconds times 1000 gives nanoseconds.
                        frame.timestamp = bufferInfo.presentationTimeUs*1000;

                        // Dividing by 1000*1000 turns the nanosecond difference into milliseconds.
                        long encoder_elapsed = (System.nanoTime() - frame.timestamp)/(1000*1000);
                        mStreamStatistics.onCaptureFrame(encoder_elapsed, mTargetWidth, mTargetHeight);

                        frameAvailableListener.onFrameAvailable(frame);
                    } else {
                        ALogUtil.e(TAG, Thread.currentThread().getName() + "-mRecordStateListener is null");
                    }
                }
            } finally {
                // Runs even if the listener throws, so the codec gets its output buffer back.
                // False means the buffer is not rendered to a surface.
                if (outputBufferId >= 0) {
                    mCodec.releaseOutputBuffer(outputBufferId, false);
                }
            }
        }
        ALogUtil.i(TAG, "encode loop done");
        // True only when neither end of stream nor stop was seen. True makes streamScreen build a
        // new encoder.
        return !eof && alive;
    }

    private class RtcHandler extends Handler {
        public RtcHandler(Looper looper) {
            super(looper);
        }
    }

    private void getDisplayProjectionArea(Rect layerStackRect, Rect displayRect, int oversizeWidth, int oversizeHeight, int targetWidth, int targetHeight) {
        int width = targetWidth;
        int height = targetHeight;
        int overrideWidth = oversizeWidth;
        int overrideHeight = oversizeHeight;
        // When rotated, both sizes are swapped. For example, a 720x1600 target becomes 1600x720.
        if (ScreenUtils.isDeviceRotated()) {
            // the system expects the display size in the rotated orientation which is
            // different when the physical display is rotated
            width = targetHeight;
            height = targetWidth;

            overrideWidth = oversizeHeight;
            overrideHeight = oversizeWidth;
        }
        layerStackRect.set(0, 0, overrideWidth, overrideHeight);
        displayRect.set(0, 0, width, height);
    }

    private static MediaCodec createMediaCodec(String mime, String searchedCodecName) throws IOException {
        if (null != searchedCodecName) {
            ALogUtil.i(TAG, "Creating encoder by name: '" + searchedCodecName + "'");
            try {
                return MediaCodec.createByCodecName(searchedCodecName);
            } catch (IOException e) {
                ALogUtil.i(TAG, "Could not create video encoder '" + searchedCodecName + "' for " + mime + "\n");
                throw e;
            }
        } else {
            try {
                MediaCodec mediaCodec = MediaCodec.createEncoderByType(mime);
                ALogUtil.i(TAG, "Using video encoder: '" + mediaCodec.getName() + "'");
                return mediaCodec;
            } catch (IOException | IllegalArgumentException e) {
                ALogUtil.i(TAG, "Could not create default video encoder for " + mime);
                throw e;
            }
        }
    }

    private static void setDisplaySurface(IBinder display, Surface surface, Rect deviceRect,
                                          Rect displayRect, int layerStack) {
        // Surface, projection and layer stack are applied in one transaction, so they take effect
        // together.
        SurfaceControl.openTransaction();
        try {
            SurfaceControl.setDisplaySurface(display, surface);
            // 0 for not rotate screen, 1 for rotate screen with device
            SurfaceControl.setDisplayProjection(display, isDeviceRotated(ScreenUtils.getRotation()) ? Surface.ROTATION_90 : Surface.ROTATION_0, deviceRect, displayRect);
            SurfaceControl.setDisplayLayerStack(display, layerStack);
        } finally {
            SurfaceControl.closeTransaction();
        }
    }

    private final Runnable mStreamRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // An IOException ends streaming, and start() must be called to stream again.
                streamScreen();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };
}
