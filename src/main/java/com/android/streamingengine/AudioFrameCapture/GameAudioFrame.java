package com.android.streamingengine.AudioFrameCapture;

import java.nio.ByteBuffer;

/**
 * One chunk of interleaved PCM 16-bit audio exchanged with the engines. Engines read these fields
 * by name (the native engine through JNI), so keep them stable.
 */
public class GameAudioFrame {
    /**
     * Direct buffer holding samples * channels 16-bit samples, native byte order, from position 0.
     */
    public ByteBuffer buffer;
    /**
     * Samples per channel in buffer. For example, 10 ms at 48 kHz is 480.
     */
    public int samples;
    public int sampleRate;
    public int channels;
    /**
     * Capture time in ns, like GameVideoFrame.timestamp.
     */
    public long timestamp;
}
