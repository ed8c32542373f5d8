/*
 * Plain holder for the values that setVideoEncoderConfig takes. The constructor stores them in the
 * order width, height, frameRate, maxBitrate, minBitrate, without any range checks.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Encoder settings for the pushed video; bitrates in kbps.
 */
public class LMVideoEncoderConfig {
    public int width;
    public int height;
    public int frameRate;
    public int maxBitrate;
    public int minBitrate;

    public LMVideoEncoderConfig(int width, int height, int frameRate, int maxBitrate, int minBitrate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.maxBitrate = maxBitrate;
        this.minBitrate = minBitrate;
    }
}
