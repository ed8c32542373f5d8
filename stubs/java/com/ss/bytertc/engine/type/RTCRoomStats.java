/*
 * Stand-in for the RTC SDK (an engine that can't be had here): what a room did while it was joined.
 */
package com.ss.bytertc.engine.type;

public class RTCRoomStats {
    public long durationMs;
    public long videoFrames;
    public long messages;

    @Override
    public String toString() {
        return "RTCRoomStats{durationMs=" + durationMs + ", videoFrames=" + videoFrames
                + ", messages=" + messages + "}";
    }
}
