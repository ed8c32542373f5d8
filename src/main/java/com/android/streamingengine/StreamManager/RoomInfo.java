/*
 * Holds a room's ID, token, pod user ID and app ID, with a Vector of client user strings that both
 * constructors create empty, so it is non-null right after construction.
 */
package com.android.streamingengine.StreamManager;

import java.util.Vector;

public class RoomInfo {
    public String roomId;
    public String token;
    public String podUserId;
    public String appId;
    public Vector<String> mClientUserList;

    public RoomInfo(String roomId, String token,String podUserId,String appId) {
        mClientUserList = new Vector<>();
        this.roomId = roomId;
        this.token = token;
        this.podUserId = podUserId;
        this.appId = appId;
    }

    public RoomInfo(){
        mClientUserList = new Vector<>();
    }

}
