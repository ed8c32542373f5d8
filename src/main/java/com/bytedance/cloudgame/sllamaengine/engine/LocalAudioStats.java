/*
 * Carries one snapshot of local audio sending statistics in public fields. The constructor and the
 * static create factory take the same seven values in the same order and only assign them.
 * toString prints all seven for logging.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * local audio statistics since joined the channel
 *
 */
public class LocalAudioStats {

    /**
     * audio loss range 0-1.0
     */
    public float audioLossRate;
    /**
     * sent bitrate (kbps)
     */
    public int sendKBitrate;

    /**
     * record sample rate(Hz)
     */
    public int recordSampleRate;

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
     * send the sample rate (Hz)
     */
    public int sentSampleRate;

    /**
     * Arguments are assigned by position, so callers must keep the declared order. Four adjacent
     * ints (recordSampleRate, statsInterval, rtt, numChannels) can be swapped without a compile
     * error.
     */
    public LocalAudioStats(float audioLossRate, int sendKBitrate,
                           int recordSampleRate,int statsInterval,
                           int rtt,int numChannels,int sentSampleRate
    ) {
        this.audioLossRate = audioLossRate;
        this.sendKBitrate = sendKBitrate;
        this.recordSampleRate = recordSampleRate;
        this.statsInterval=statsInterval;
        this.rtt=rtt;
        this.numChannels = numChannels;
        this.sentSampleRate = sentSampleRate;
    }

    /**
     * Static factory that forwards every argument unchanged to the constructor, so callers invoke
     * a method rather than the constructor.
     */
    public static LocalAudioStats create(float audioLossRate, int sendKBitrate,
                                    int recordSampleRate,int statsInterval,
                                    int rtt,int numChannels,int sentSampleRate
    ) {
        return new LocalAudioStats(audioLossRate, sendKBitrate,
                recordSampleRate,statsInterval,
                rtt,numChannels,sentSampleRate);
    }

    /**
     * Units are not printed; read each value against the field docs above (kbps, Hz, ms).
     */
    @Override
    public String toString() {
        return "LocalAudioStats{" +
                "audioLossRate=" + audioLossRate +
                ", sendKBitrate=" + sendKBitrate +
                ", recordSampleRate=" + recordSampleRate +
                ", statsInterval=" + statsInterval +
                ", rtt=" + rtt +
                ", numChannels=" + numChannels +
                ", sentSampleRate=" + sentSampleRate +
                '}';
    }
}
