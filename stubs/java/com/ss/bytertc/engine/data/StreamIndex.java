/*
 * Stand-in for the RTC SDK (an engine that can't be had here): which stream of a user (0 main, 1 screen).
 */
package com.ss.bytertc.engine.data;

public enum StreamIndex {
    MAIN(0),
    SCREEN(1);

    private final int index;

    StreamIndex(int index) {
        this.index = index;
    }

    public int value() {
        return index;
    }
}
