/*
 * Stand-in for the RTC SDK (an engine that can't be had here): a user of a room.
 */
package com.ss.bytertc.engine.type;

public class RtcUser {
    public String userId;

    public RtcUser(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "RtcUser{" + userId + "}";
    }
}
