/*
 * Numeric codes for audio, video or both media streams, convertible in both directions.
 */
package com.android.streamingengine.Bytedance;

public enum GameMediaStreamType {
    GAME_MEDIA_STREAM_TYPE_AUDIO(1),
    GAME_MEDIA_STREAM_TYPE_VIDEO(2),
    GAME_MEDIA_STREAM_TYPE_BOTH(3);

    public final int value;

    GameMediaStreamType(int value) {
        this.value = value;
    }

    /**
     * Overloads the built-in name lookup. Any code other than 1, 2 or 3 yields null.
     */
    public static GameMediaStreamType valueOf(int value) {
        switch (value) {
            case 1:
                return GAME_MEDIA_STREAM_TYPE_AUDIO;
            case 2:
                return GAME_MEDIA_STREAM_TYPE_VIDEO;
            case 3:
                return GAME_MEDIA_STREAM_TYPE_BOTH;
            default:
                return null;
        }
    }
}
