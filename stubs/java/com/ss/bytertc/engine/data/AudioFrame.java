/*
 * Stand-in for the RTC SDK (an engine that can't be had here): a block of interleaved 16-bit PCM audio, samples
 * per channel from the buffer's index 0.
 */
package com.ss.bytertc.engine.data;

import java.nio.ByteBuffer;

public class AudioFrame {
    public ByteBuffer buffer;
    public int samples;
    public int sampleRate;
    public int channels;

    public AudioFrame(ByteBuffer buffer, int samples, int sampleRate, int channels) {
        this.buffer = buffer;
        this.samples = samples;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    @Override
    public String toString() {
        return "AudioFrame{" + samples + " samples " + sampleRate + "Hz x" + channels + "}";
    }
}
