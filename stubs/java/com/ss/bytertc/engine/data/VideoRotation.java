/*
 * Stand-in for the RTC SDK (an engine that can't be had here): frame rotation in degrees.
 */
package com.ss.bytertc.engine.data;

public enum VideoRotation {
    ROTATION_0(0),
    ROTATION_90(90),
    ROTATION_180(180),
    ROTATION_270(270);

    private final int degrees;

    VideoRotation(int degrees) {
        this.degrees = degrees;
    }

    public int value() {
        return degrees;
    }

    /** The id is the rotation in degrees; an unknown id gives ROTATION_0. */
    public static VideoRotation fromId(int id) {
        for (VideoRotation r : values()) {
            if (r.degrees == id) {
                return r;
            }
        }
        return ROTATION_0;
    }
}
