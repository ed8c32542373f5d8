package com.android.streamingengine.AudioFrameCapture;

/**
 * Channel count requested from an engine. value() is the raw count; -1 lets the engine choose.
 */
public enum GameAudioChannel {
    AUDIO_CHANNEL_AUTO(-1),
    AUDIO_CHANNEL_MONO(1),
    AUDIO_CHANNEL_STEREO(2);

    private final int value;

    GameAudioChannel(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
