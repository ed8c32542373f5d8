package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * audio statistics for each remote audio stream
 *
 */
public class RemoteAudioStats {
    /**
     * audio loss rate range 0-1.0
     */
    public float audioLossRate;

    /**
     * received bitrate (kbps)
     */
    public int receivedKBitrate;

    /**
     * stall count
     */
    public int stallCount;

    /**
     * stall duration (ms)
     */
    public int stallDuration;

    /**
     * end-to-end delay (ms)
     */
    public long e2eDelay;

    /**
     * statistics interval (ms)
     */
    public int statsInterval;

    /**
     * the round-trip time delay (ms)
     */
    public int rtt;

    /**
     * audio channel number
     */
    public int numChannels;

    /**
     * received sample rate (Hz)
     */
    public int receivedSampleRate;

    /**
     * Leaves every field at 0.
     */
    public RemoteAudioStats() {

    }

    public RemoteAudioStats(float audioLossRate, int receivedKBitrate,
                            int stallCount, int stallDuration,
                            long e2eDelay, int statsInterval,
                            int rtt, int numChannels, int receivedSampleRate) {
        this.audioLossRate = audioLossRate;
        this.receivedKBitrate = receivedKBitrate;
        this.stallCount = stallCount;
        this.stallDuration = stallDuration;
        this.e2eDelay = e2eDelay;
        this.statsInterval = statsInterval;
        this.rtt = rtt;
        this.numChannels = numChannels;
        this.receivedSampleRate = receivedSampleRate;
    }

    /**
     * Static factory for the native side, same parameter order as the constructor.
     */
    public static RemoteAudioStats create(float audioLossRate, int receivedKBitrate,
                                          int stallCount, int stallDuration,
                                          long e2eDelay, int statsInterval,
                                          int rtt, int numChannels, int receivedSampleRate) {
        return new RemoteAudioStats(audioLossRate, receivedKBitrate,
                stallCount, stallDuration,
                e2eDelay, statsInterval,
                rtt, numChannels, receivedSampleRate);
    }

    @Override
    public String toString() {
        return "RemoteAudioStats{" +
                "audioLossRate=" + audioLossRate +
                ", receivedKBitrate=" + receivedKBitrate +
                ", stallCount=" + stallCount +
                ", stallDuration=" + stallDuration +
                ", e2eDelay=" + e2eDelay +
                ", statsInterval=" + statsInterval +
                ", rtt=" + rtt +
                ", numChannels=" + numChannels +
                ", receivedSampleRate=" + receivedSampleRate +
                '}';
    }
}
