/*
 * Stand-in for the RTC SDK (an engine that can't be had here): why a remote stream went away.
 */
package com.ss.bytertc.engine.type;

public enum StreamRemoveReason {
    UNPUBLISH(0),
    PUBLISH_FAILED(1),
    USER_LEFT(2);

    private final int reason;

    StreamRemoveReason(int reason) {
        this.reason = reason;
    }

    public int value() {
        return reason;
    }
}
