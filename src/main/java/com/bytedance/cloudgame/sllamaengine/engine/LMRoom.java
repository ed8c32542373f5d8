package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * A room the server config lists; the native engine reads it.
 */
public class LMRoom {
    public String roomId;

    public LMRoom(String roomId) {
        this.roomId = roomId;
    }
}
