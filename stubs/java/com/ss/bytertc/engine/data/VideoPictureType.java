/*
 * Stand-in for the RTC SDK (an engine that can't be had here): picture type of an encoded frame (0 unknown, 1 key frame, 2 other).
 */
package com.ss.bytertc.engine.data;

public enum VideoPictureType {
    UNKNOWN(0),
    KEY(1),
    DELTA(2);

    private final int id;

    VideoPictureType(int id) {
        this.id = id;
    }

    /** An unknown id gives UNKNOWN. */
    public static VideoPictureType fromId(int id) {
        for (VideoPictureType t : values()) {
            if (t.id == id) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
