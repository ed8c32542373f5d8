/*
 * Stand-in for the RTC SDK (an engine that can't be had here): a user who joined the room.
 */
package com.ss.bytertc.engine;

public class UserInfo {
    private final String uid;

    public UserInfo(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
