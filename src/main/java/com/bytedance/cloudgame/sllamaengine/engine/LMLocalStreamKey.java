package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * The local user's stream in a room.
 */
public class LMLocalStreamKey {
    public String roomId;
    public String userId;

    public LMLocalStreamKey(String roomId, String userId) {
        this.roomId = roomId;
        this.userId = userId;
    }
}
