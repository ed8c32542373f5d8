/*
 * Stand-in for the RTC SDK (an engine that can't be had here): which media a stream carries (1 audio, 2 video, 3 both).
 */
package com.ss.bytertc.engine.type;

public enum MediaStreamType {
    AUDIO(1),
    VIDEO(2),
    BOTH(3);

    public final int value;

    MediaStreamType(int value) {
        this.value = value;
    }
}
