/*
 * Plain holder for one audio frame's format, its size in bytes and its duration in milliseconds.
 * The constructor copies each argument unchanged into the matching public field, which stays
 * mutable afterwards.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

public class LMAudioFrameInfo {
    public int sampleRate = 0;
    public int channels = 0;
    public int bitsPerSample = 0;
    // frame size in bytes
    public int frameBytes = 0;
    // frame duration in ms
    public int frameDurationMs = 0;

    public LMAudioFrameInfo(int sampleRate, int channels, int bitsPerSample, int frameBytes, int frameDurationMs) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        this.frameBytes = frameBytes;
        this.frameDurationMs = frameDurationMs;
    }
}
