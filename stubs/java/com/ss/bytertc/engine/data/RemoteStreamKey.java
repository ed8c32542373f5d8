/*
 * Stand-in for the RTC SDK (an engine that can't be had here): names a remote user's stream in a room.
 */
package com.ss.bytertc.engine.data;

public class RemoteStreamKey {
    public String roomId;
    public String userId;
    public StreamIndex streamIndex;

    public RemoteStreamKey(String roomId, String userId, StreamIndex streamIndex) {
        this.roomId = roomId;
        this.userId = userId;
        this.streamIndex = streamIndex;
    }

    public String getUserId() {
        return userId;
    }

    public StreamIndex getStreamIndex() {
        return streamIndex;
    }

    @Override
    public String toString() {
        return "RemoteStreamKey{roomId=" + roomId + ", userId=" + userId + ", streamIndex=" + streamIndex + "}";
    }
}
