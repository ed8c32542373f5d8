/*
 * Collects video settings from separate setters and turns them, on demand, into a stream
 * description for capture and encoding. getTargetStreamDsp starts each time from a base sized to
 * the physical screen. It then applies, in order, the target bitrate, a percentage-derived minimum
 * bitrate, H.265 bitrate scaling, target fps and size, an aspect-ratio crop, and a width/height
 * swap for rotation. The configured fps and bitrate are stored apart and only read back, never
 * used in that calculation. reset clears most state but keeps the crop sizes and the two
 * percentages.
 */
package com.android.streamingengine.StreamManager;

import android.view.Surface;

import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.CaptureConfigure;

/*
*
* 将业务、session 设置的码率、帧率和编码类型统一管理一下，顺便设定下偏移值
* 保持和外界对码率、帧率设置时的简单性和直观性
* */
public class VideoConfigManager {
    private static final String TAG = "VideoConfigManager";

    /**
     * The base description that getTargetStreamDsp copies and never changes. Its size comes from
     * the physical screen size, read once at construction.
     */
    private CaptureConfigure.VideoStreamDescription mStreamDsp = new CaptureConfigure.VideoStreamDescription(ScreenUtils.getPhysicalSize().x,
            ScreenUtils.getPhysicalSize().y,60,6000,4000,0,1,1);
    /**
     * Zero means not yet set; setConfigureFpsKbps depends on this to accept its first values
     * unconditionally.
     */
    private int mConfigureFps = 0;
    private int mConfigureBitrate = 0;
    private int mTargetWidth = 0;
    private int mTargetHeight = 0;
    private int mTargetFps = 0;
    private int mTargetKbps = 0;
    /**
     * Both stay 0 until setEncodeInfo, which gives a minimum bitrate of 0 and no H.265 scaling.
     */
    private int mMinKbpsPer;
    private int mH265KbpsPer;
    private boolean mCrop = false;
    /**
     * Width and height are swapped only when this is false and mVideoOrientation is not
     * ROTATION_0.
     */
    private boolean mLockOrientation = true;
    private int mVideoOrientation = Surface.ROTATION_0;
    private int mTargetCropWidth = 0;
    private int mTargetCropHeight = 0;
    private int mCodecType = VideoCodecType.kUnknown;

    /**
     * Holds only int constants compared against mCodecType; kH265 is the only value that changes
     * the bitrate math.
     */
    public class VideoCodecType{
        public static final int kUnknown = 0;
        public static final int kH264 = 1;
        public static final int kH265 = 2;
    }

    /**
     * Each value is stored when still 0 or when update is true and the new value is positive. From
     * fresh, (30, 5000, false) stores 30/5000; then (60, 0, true) makes fps 60 and keeps 5000;
     * then (24, 3000, false) changes nothing.
     */
    public void setConfigureFpsKbps(int fps, int kbps, boolean update) {
        if (mConfigureBitrate == 0 || (update && kbps > 0)) {
            ALogUtil.i(TAG, "setConfigureFpsKbps bitrate:" + kbps + " update:" + update);
            mConfigureBitrate = kbps;
        }

        if (mConfigureFps == 0 || (update && fps > 0)) {
            ALogUtil.i(TAG, "setConfigureFpsKbps fps:" + fps + " update:" + update);
            mConfigureFps = fps;
        }
    }

    public int getConfigureBitrate() {
        return mConfigureBitrate;
    }

    public int getConfigureFps(){
        return mConfigureFps;
    }

    /**
     * Non-positive values are ignored, so once set the target can only be cleared by reset;
     * setTargetFps and setTargetResolution follow the same rule.
     */
    public void setTargetKbps(int kbps) {
        if (kbps > 0)
            mTargetKbps = kbps;
    }

    /**
     * The new type is stored unchecked; the result is true only when it differs from the previous
     * one.
     */
    public boolean setVideoCodecType(int videoCodecType) {
        boolean diff = videoCodecType != mCodecType ? true : false;
        mCodecType = videoCodecType;
        return diff;
    }

    public void setTargetFps(int fps) {
        if (fps > 0)
            mTargetFps = fps;
    }

    public int getTargetFps() {
        return mTargetFps;
    }

    public int getTargetKbps() {
        return mTargetKbps;
    }

    /**
     * Each dimension is handled alone: (1280, 0) updates only the width.
     */
    public void setTargetResolution(int w, int h) {
        ALogUtil.i(TAG, "setTargetResolution w:" + w + " h:" + h);
        if (w > 0)
            mTargetWidth = w;
        if (h > 0)
            mTargetHeight = h;
    }

    public int getTargetWidth() {
        return mTargetWidth;
    }

    public int getTargetHeight() {
        return mTargetHeight;
    }


    public CaptureConfigure.VideoStreamDescription getTargetStreamDsp() {
        // dsp is a copy of mStreamDsp, so the changes below reach only the caller and each call
        // starts again from the same base.
        CaptureConfigure.VideoStreamDescription dsp = new CaptureConfigure.VideoStreamDescription(mStreamDsp.width,
                mStreamDsp.height, mStreamDsp.frameRate, mStreamDsp.maxKbps, mStreamDsp.minKbps, 0, 1, 1);
        if (mTargetKbps > 0)
            dsp.maxKbps = mTargetKbps;

        // Any value from 0 to 100 is applied to the current max, replacing the base 4000: max 6000
        // at 50 gives 3000; values outside that range give 0.
        if (mMinKbpsPer < 0 || mMinKbpsPer > 100) {
            dsp.minKbps = 0;
        } else
            dsp.minKbps = dsp.maxKbps * mMinKbpsPer / 100;

        // Scales only for H.265 with a percentage strictly between 0 and 100, so 0 or 100 leaves
        // both rates as they are; 6000/3000 at 70 gives 4200/2100, with integer division
        // truncating.
        if (mCodecType == VideoCodecType.kH265 && mH265KbpsPer > 0 && mH265KbpsPer < 100) {
            dsp.minKbps = dsp.minKbps * mH265KbpsPer / 100;
            dsp.maxKbps = dsp.maxKbps * mH265KbpsPer / 100;
        }

        if (mTargetFps > 0)
            dsp.frameRate = mTargetFps;

        if (mTargetWidth > 0)
            dsp.width = mTargetWidth;

        if (mTargetHeight > 0)
            dsp.height = mTargetHeight;

        // Cross-multiplying compares the two aspect ratios without division. For 1920x1080 cropped
        // to 4x3, 1920*3 = 5760 exceeds 4*1080 = 4320, so the width becomes 1080*4/3 = 1440 and
        // the height stays 1080; equal ratios keep both sizes.
        if (mCrop && mTargetCropHeight > 0 && mTargetCropWidth > 0) {
            int tmpWidth = dsp.width;
            int tmpHeight = dsp.height;
            if (dsp.width * mTargetCropHeight > mTargetCropWidth * dsp.height) { //需要取小值-以高为基准
                tmpWidth = tmpHeight * mTargetCropWidth / mTargetCropHeight;
            } else if (dsp.width * mTargetCropHeight < mTargetCropWidth * dsp.height) {
                tmpHeight = tmpWidth * mTargetCropHeight / mTargetCropWidth;
            }
            int align = 2; // 宽高对齐到偶数
            // Clearing the low bit rounds down to even, for example 1441 becomes 1440; this mask
            // works only because align is a power of two.
            tmpWidth = tmpWidth & ~(align - 1);
            tmpHeight = tmpHeight & ~(align - 1);
            dsp.width = tmpWidth;
            dsp.height = tmpHeight;
        }

        // This runs after the crop, so the crop ratio applies to the unrotated size; ROTATION_180
        // also triggers the swap, turning 1440x1080 into 1080x1440.
        if (!mLockOrientation && mVideoOrientation != Surface.ROTATION_0) {
            int temp = dsp.width;
            dsp.width = dsp.height;
            dsp.height = temp;
        }

        ALogUtil.i(TAG, "getTargetStreamDsp: " + dsp.toString()
                + " mLockOrientation " + mLockOrientation + " mVideoOrientation " + mVideoOrientation
                + " mH265KbpsPer " + mH265KbpsPer + " mCrop " + mCrop);

        return dsp;
    }

    /**
     * Stored as given; range checks happen only when getTargetStreamDsp uses them.
     */
    public void setEncodeInfo(int minBitratePer, int h265BitratePer){
        mMinKbpsPer = minBitratePer;
        mH265KbpsPer = h265BitratePer;
    }

    public boolean getCrop(){
        return mCrop;
    }

    /**
     * Non-positive sizes keep the old values, but the flag is always updated; a crop has no effect
     * until both sizes are positive.
     */
    public void setVideoCropInfo(int w, int h, boolean crop) {
        ALogUtil.i(TAG, "setVideoCropInfo w:" + w + " h:" + h + " crop:" + crop);
        if (w > 0)
            mTargetCropWidth = w;
        if (h > 0)
            mTargetCropHeight = h;
        mCrop = crop;
    }

    public void setVideoOrientation(int videoOrientation) {
        ALogUtil.i(TAG, "setVideoOrientation old:" + mVideoOrientation + " new:" + videoOrientation);
        mVideoOrientation = videoOrientation;
    }

    public void setLockOrientation(boolean locked) {
        ALogUtil.i(TAG, "setLockOrientation old:" + mLockOrientation + " new:" + locked);
        mLockOrientation = locked;
    }

    public boolean getLockOrientation() {
        return mLockOrientation;
    }

    /**
     * The crop sizes and the two percentages survive this reset.
     */
    public void reset() {
        // Because the configured values return to 0, the next setConfigureFpsKbps call stores its
        // values even with update false.
        ALogUtil.i(TAG, "reset");
        mConfigureFps = 0;
        mConfigureBitrate = 0;
        mTargetWidth = 0;
        mTargetHeight = 0;
        mTargetFps = 0;
        mTargetKbps = 0;
        mCrop = false;
        mCodecType = VideoCodecType.kUnknown;
        mVideoOrientation = Surface.ROTATION_0;
        mLockOrientation = true;
    }

    @Override
    public String toString() {
        // Covers only the base description and the six fps, bitrate and size fields; crop,
        // orientation, codec and percentages appear in the getTargetStreamDsp log instead.
        final StringBuilder sb = new StringBuilder("VideoConfigManager{");
        sb.append("mStreamDsp=").append(mStreamDsp);
        sb.append(", mConfigureFps=").append(mConfigureFps);
        sb.append(", mConfigureBitrate=").append(mConfigureBitrate);
        sb.append(", mTargetWidth=").append(mTargetWidth);
        sb.append(", mTargetHeight=").append(mTargetHeight);
        sb.append(", mTargetFps=").append(mTargetFps);
        sb.append(", mTargetKbps=").append(mTargetKbps);
        sb.append('}');
        return sb.toString();
    }

}
