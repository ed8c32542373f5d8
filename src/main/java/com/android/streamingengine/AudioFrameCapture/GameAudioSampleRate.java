package com.android.streamingengine.AudioFrameCapture;

/**
 * Sample rate requested from an engine. value() is the rate in Hz; -1 lets the engine choose.
 */
public enum GameAudioSampleRate {
    AUDIO_SAMPLE_RATE_AUTO(-1),
    AUDIO_SAMPLE_RATE_8000(8000),
    AUDIO_SAMPLE_RATE_16000(16000),
    AUDIO_SAMPLE_RATE_32000(32000),
    AUDIO_SAMPLE_RATE_44100(44100),
    AUDIO_SAMPLE_RATE_48000(48000);

    private final int value;

    GameAudioSampleRate(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
