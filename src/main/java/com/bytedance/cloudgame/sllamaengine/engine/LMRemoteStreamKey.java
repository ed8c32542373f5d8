package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * A remote user's stream in a room: the target of a message, or the source of a received frame.
 */
public class LMRemoteStreamKey {
    public String roomId;
    public String userId;

    public LMRemoteStreamKey(String roomId, String userId) {
        this.roomId = roomId;
        this.userId = userId;
    }
}
