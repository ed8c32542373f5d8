package com.android.streamingengine;

/**
 * Identifies a remote stream: the room, the user who publishes it and the stream index as a
 * number.
 */
public class GameStreamInfo {
    public String roomId;
    public String userId;
    public int streamIndex;

    public GameStreamInfo(String roomId, String userId, int streamIndex) {
        this.roomId = roomId;
        this.userId = userId;
        this.streamIndex = streamIndex;
    }
}
