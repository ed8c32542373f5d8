/*
 * Carries one snapshot of statistics for a single remote video stream in public fields: size,
 * loss, bitrate, frame rates, stalls, end-to-end delay and a video index. It can be filled field
 * by field after the empty constructor, or built in one call through the fourteen-argument
 * constructor. The create factory forwards to that constructor unchanged. toString prints every
 * field.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

/**
 *video statistics for each remote video stream
 *
 */
public class RemoteVideoStats {
    /**
     * width
     */
    public int width;
    /**
     * height
     */
    public int height;

    /**
     * video loss rate
     */
    public float videoLossRate;

    /**
     * Received bitrates (Kbps)
     */
    public int receivedKBitrate;

    /**
     *decoder output frame rate (fps)
     */
    public int decoderOutputFrameRate;

    /**
     * frame rate of the user's video (fps)
     */
    public int rendererOutputFrameRate;

    /**
     * stall count
     */
    public int stallCount;

    /**
     * stall duration
     */
    public int stallDuration;

    /**
     * end-to-end delay
     */
    public long e2eDelay;
    /**
     * subScreen
     */
    public int isScreen;
    /**
     * statistics interval
     */
    public int statsInterval;
    /**
     * Round-trip delay
     */
    public int rtt;
    /**
     * frozenRate
     */
    public int frozenRate;

    /**
     * video index
     */
    public int videoIndex;

    /**
     * Leaves every field at 0 or 0.0f, for callers that assign fields one at a time.
     */
    public RemoteVideoStats() {

    }

    /**
     * Arguments map onto fields by position in declaration order. Only videoLossRate (a float) and
     * e2eDelay (a long) break the run of ints, so swapping two ints compiles without error.
     */
    public RemoteVideoStats(int width,int height,
                            float videoLossRate,int receivedKBitrate,
                            int decoderOutputFrameRate,int rendererOutputFrameRate,
                            int stallCount,int stall_duration,
                            long e2eDelay,int isScreen,
                            int statsInterval,int rtt,int frozenRate, int videoIndex) {
        this.width=width;
        this.height=height;
        this.videoLossRate=videoLossRate;
        this.receivedKBitrate =receivedKBitrate;
        this.decoderOutputFrameRate = decoderOutputFrameRate;
        this.rendererOutputFrameRate = rendererOutputFrameRate;
        this.stallCount = stallCount;
        // The parameter is named stall_duration here and stallDuration in create; both end up in
        // the stallDuration field.
        this.stallDuration = stall_duration;
        // e2eDelay is the only long field, so an int passed by a caller is widened without loss.
        this.e2eDelay = e2eDelay;
        // An int here, while LocalVideoStats holds a boolean under the same name.
        this.isScreen = isScreen;
        this.statsInterval=statsInterval;
        this.rtt=rtt;
        this.frozenRate=frozenRate;
        this.videoIndex = videoIndex;
    }

    /**
     * Forwards the arguments to the constructor in the same order. A field added to one signature
     * must be added at the same position in the other.
     */
    public static RemoteVideoStats create(int width,int height,
                                     float videoLossRate,int receivedKBitrate,
                                     int decoderOutputFrameRate,int rendererOutputFrameRate,
                                     int stallCount,int stallDuration,
                                     long e2eDelay,int isScreen,
                                     int statsInterval,int rtt,int frozenRate, int videoIndex) {
        return new RemoteVideoStats(width,height,
                videoLossRate,receivedKBitrate,
                decoderOutputFrameRate,rendererOutputFrameRate,
                stallCount,stallDuration,
                e2eDelay,isScreen,
                statsInterval,rtt,frozenRate,videoIndex);
    }

    /**
     * Prints all fourteen fields in declaration order without units.
     */
    @Override
    public String toString() {
        return "RemoteVideoStats{" +
                "width=" + width +
                ", height=" + height +
                ", videoLossRate=" + videoLossRate +
                ", receivedKBitrate=" + receivedKBitrate +
                ", decoderOutputFrameRate=" + decoderOutputFrameRate +
                ", rendererOutputFrameRate=" + rendererOutputFrameRate +
                ", stallCount=" + stallCount +
                ", stallDuration=" + stallDuration +
                ", e2eDelay=" + e2eDelay +
                ", isScreen=" + isScreen +
                ", statsInterval=" + statsInterval +
                ", rtt=" + rtt +
                ", frozenRate=" + frozenRate +
                ", videoIndex=" + videoIndex +
                '}';
    }
}
