/*
 * Stand-in for the RTC SDK (an engine that can't be had here): why a remote stream went away. No remote user
 * publishes here, so the engine never gives one; it only types the unpublish callback.
 */
package com.ss.bytertc.engine.type;

public abstract class StreamRemoveReason {
    public abstract int value();
}
