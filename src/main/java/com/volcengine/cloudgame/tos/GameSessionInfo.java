/*
 * Holds state for one game session: identifiers, package, version and a use counter. update()
 * fills gameId, rid, package name and version from a JSON message, while room ID and remaining
 * count are set separately through setters.
 */
package com.volcengine.cloudgame.tos;

import org.json.JSONObject;

public class GameSessionInfo {
    String rid;
    String packageName;
    int version;
    long gameId;
    String roomId;
    int remainCount; // remaining number of uses

    public String getRid() {
        return rid;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVersion() {
        return version;
    }

    public long getGameId() {
        return gameId;
    }

    public int getRemainCount() {
        return remainCount;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setRemainCount(int remainCount) {
        this.remainCount = remainCount;
    }

    public void update(JSONObject message) {
        // opt* getters never throw: a missing key leaves 0 for numbers and "" for strings,
        // replacing any earlier value.
        this.gameId = message.optLong("game_id");
        this.rid = message.optString("rid");
        this.packageName = message.optString("package_name");
        this.version = message.optInt("version_code");
    }
    /**
     * Clears only rid; every other field keeps its value.
     */
    public void reset() {
        this.rid = "";
    }
    /**
     * Has no floor, so calling it at zero makes the count negative.
     */
    public void decrementRemainTimes() {
        this.remainCount--;
    }

    @Override
    public String toString() {
        return "com.volcengine.cloudgame.tos.GameSessionInfo{" +
                "rid='" + rid + '\'' +
                ", packageName='" + packageName + '\'' +
                ", version=" + version +
                ", gameId=" + gameId +
                ", roomId='" + roomId + '\'' +
                ", remainCount=" + remainCount +
                '}';
    }
}
