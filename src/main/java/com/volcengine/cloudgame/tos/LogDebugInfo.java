/*
 * Groups the inputs for a log upload: storage key, bucket config, client user ID, room ID and
 * local log path. All are set once by the constructor and read through getters.
 */
package com.volcengine.cloudgame.tos;

public class LogDebugInfo {
    private final String tosKey;
    private final String bucketConfig;
    private final String clientUserId;
    private final String roomId;
    /**
     * Unlike the other fields it is not final, but no setter is defined.
     */
    private String logPath;

    public LogDebugInfo(String tosKey,String bucketConfig,String clientUserId,String roomId,String logPath){
        this.tosKey = tosKey;
        this.bucketConfig = bucketConfig;
        this.clientUserId = clientUserId;
        this.roomId = roomId;
        this.logPath = logPath;
    }

    public String getTosKey(){
        return tosKey;
    }
    public String getBucketConfig(){
        return bucketConfig;
    }
    public String getClientUserId(){
        return clientUserId;
    }
    public String getRoomId(){
        return roomId;
    }
    public String getLogPath(){
        return logPath;
    }


}
