/*
 * Carries one snapshot of local video sending and encoding statistics as public mutable fields. It
 * can be built empty and filled field by field, or built in one call through the
 * seventeen-argument constructor. The create factory forwards to that constructor unchanged.
 * toString prints every field for logging.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * local video statistics
 *
 */
public class LocalVideoStats {
    /**
     *bitrate (kbps)
     */
    public int sentKBitrate;

    /**
     * the video capture frame rate (fps)
     */
    public int inputFrameRate;

    /**
     * transmitted frame rate (fps)
     */
    public int sentFrameRate;

    /**
     * frame rate encoder output (fps)
     */
    public int encoderOutputFrameRate;

    /**
     * renderer output frame rate (fps)
     */
    public int rendererOutputFrameRate;

    /**
     * the target bit rate (Kbps)
     */
    public int targetKBitrate;

    /**
     * Target frame rate (fps)
     */
    public int targetFrameRate;

    /**
     * statistics interval (ms)
     */
    public int statsInterval;
    /**
     * video loss rate, the range is 0 to 1
     */
    public float videoLossRate;

    /**
     * average round-trip delay (ms)
     */
    public int rtt;

    /**
     * encoded bitrate
     */
    public int encodedBitrate;

    /**
     * width of the encoded frame
     */
    public int encodedFrameWidth;

    /**
     * height of the encoded frame
     */
    public int encodedFrameHeight;

    /**
     * number of encoded frames accumulated
     */
    public int encodedFrameCount;

    /**
     * type of video format
     */
    public int codecType;

    /**
     * A boolean here, while RemoteStreamStats and RemoteVideoStats hold isScreen as an int, so
     * code copying between them must convert.
     */
    public boolean isScreen;

    /**
     * Set from the is_PSNR_On constructor argument, and false when the empty constructor is used.
     */
    public boolean isPSNROn;

    /**
     * Leaves every field at Java's default of 0, 0.0f or false, for callers that fill fields one
     * at a time.
     */
    public LocalVideoStats() {

    }

    /**
     * Arguments map onto fields by position. Fourteen of them are ints, broken only by
     * videoLossRate (a float) and the two trailing booleans, so swapping two ints compiles without
     * error. The snake_case is_screen and is_PSNR_On become isScreen and isPSNROn.
     */
    public LocalVideoStats(int sentKBitrate,int inputFrameRate,
                           int sentFrameRate,int encoderOutputFrameRate,
                           int rendererOutputFrameRate,int targetKBitrate,
                           int targetFrameRate,int statsInterval,
                           float videoLossRate,int rtt,int encodedBitrate,
                           int encodedFrameWidth,int encodedFrameHeight,int encodedFrameCount,
                           int codecType, boolean is_screen, boolean is_PSNR_On
                           ) {
        this.sentKBitrate=sentKBitrate;
        this.inputFrameRate = inputFrameRate;
        this.sentFrameRate = sentFrameRate;
        this.encoderOutputFrameRate=encoderOutputFrameRate;
        this.rendererOutputFrameRate = rendererOutputFrameRate;
        this.targetKBitrate = targetKBitrate;
        this.targetFrameRate = targetFrameRate;
        this.statsInterval=statsInterval;
        this.videoLossRate = videoLossRate;
        this.rtt=rtt;
        this.encodedBitrate=encodedBitrate;
        this.encodedFrameWidth=encodedFrameWidth;
        this.encodedFrameHeight=encodedFrameHeight;
        this.encodedFrameCount = encodedFrameCount;
        this.codecType=codecType;
        this.isScreen = is_screen;
        this.isPSNROn = is_PSNR_On;
    }

    /**
     * Forwards all seventeen arguments to the constructor in the same order, so any reordering
     * must be made in both signatures together.
     */
    public static LocalVideoStats create(int sentKBitrate,int inputFrameRate,
                                    int sentFrameRate,int encoderOutputFrameRate,
                                    int rendererOutputFrameRate,int targetKBitrate,
                                    int targetFrameRate,int statsInterval,
                                    float videoLossRate,int rtt,int encodedBitrate,
                                    int encodedFrameWidth,int encodedFrameHeight,int encodedFrameCount,
                                    int codecType, boolean is_screen, boolean is_PSNR_On
    ) {
        return new LocalVideoStats(sentKBitrate,inputFrameRate,
                sentFrameRate,encoderOutputFrameRate,
                rendererOutputFrameRate,targetKBitrate,
                targetFrameRate,statsInterval,
                videoLossRate,rtt,encodedBitrate,
                encodedFrameWidth,encodedFrameHeight,encodedFrameCount,
                codecType, is_screen, is_PSNR_On
        );
    }

    /**
     * Prints fields in declaration order without units; the encodedBitrate field doc gives no unit
     * either.
     */
    @Override
    public String toString() {
        return "LocalVideoStats{" +
                "sentKBitrate=" + sentKBitrate +
                ", inputFrameRate=" + inputFrameRate +
                ", sentFrameRate=" + sentFrameRate +
                ", encoderOutputFrameRate=" + encoderOutputFrameRate +
                ", rendererOutputFrameRate=" + rendererOutputFrameRate +
                ", targetKBitrate=" + targetKBitrate +
                ", targetFrameRate=" + targetFrameRate +
                ", statsInterval=" + statsInterval +
                ", videoLossRate=" + videoLossRate +
                ", rtt=" + rtt +
                ", encodedBitrate=" + encodedBitrate +
                ", encodedFrameWidth=" + encodedFrameWidth +
                ", encodedFrameHeight=" + encodedFrameHeight +
                ", encodedFrameCount=" + encodedFrameCount +
                ", codecType=" + codecType +
                ", isScreen=" + isScreen +
                ", isPSNROn=" + isPSNROn +
                '}';
    }
}
