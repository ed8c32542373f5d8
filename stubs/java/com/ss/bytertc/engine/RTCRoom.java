/*
 * Stand-in for the RTC SDK (an engine that can't be had here): a room of the video engine. Joining answers
 * at once through the room handler (onRoomStateChanged, state 0, {"elapsed":..,"join_type":0}); leaving
 * answers onLeaveRoom with what the room did. The first frame pushed while joined is told to the engine
 * handler as sent. Every sent message succeeds, gets an id and is answered by onUserMessageSendResult(id, 0);
 * the room counts them and keeps the last one's uid and text (null for a binary one).
 */
package com.ss.bytertc.engine;

import android.os.SystemClock;
import android.util.Log;

import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.type.FirstFrameSendState;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.RTCRoomStats;
import com.ss.bytertc.engine.type.RtcUser;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class RTCRoom {
    private static final String TAG = "RTCRoom";

    private final RTCVideo engine;
    private final String roomId;
    private IRTCRoomEventHandler handler = new IRTCRoomEventHandler() {
    };
    private String userId;
    private boolean joined;
    private long joinedAtMs;
    private boolean firstVideoFrameSent;
    private long videoFramesSent;
    private long nextMessageId = 1;
    private long messagesSent;

    public String lastMessageUid;
    public String lastMessage;

    RTCRoom(RTCVideo engine, String roomId) {
        this.engine = engine;
        this.roomId = roomId;
    }

    public void setRTCRoomEventHandler(IRTCRoomEventHandler handler) {
        this.handler = handler;
    }

    public int joinRoom(String token, UserInfo userInfo, boolean autoPublish, boolean autoSubscribe) {
        long start = SystemClock.elapsedRealtime();
        Log.i(TAG, "joinRoom " + roomId + " uid=" + userInfo.getUid() + " autoPublish=" + autoPublish
                + " autoSubscribe=" + autoSubscribe);
        if (joined) {
            return -1;
        }
        this.userId = userInfo.getUid();
        firstVideoFrameSent = false;
        videoFramesSent = 0;
        joined = true;
        joinedAtMs = SystemClock.elapsedRealtime();
        JSONObject extra = new JSONObject();
        try {
            extra.put("elapsed", joinedAtMs - start);
            extra.put("join_type", 0);
        } catch (JSONException e) {
            Log.e(TAG, "joinRoom " + e);
        }
        handler.onRoomStateChanged(roomId, userId, 0, extra.toString());
        return 0;
    }

    public int leaveRoom() {
        Log.i(TAG, "leaveRoom " + roomId + " joined=" + joined);
        if (!joined) {
            return 0;
        }
        joined = false;
        RTCRoomStats stats = new RTCRoomStats();
        stats.durationMs = SystemClock.elapsedRealtime() - joinedAtMs;
        stats.videoFrames = videoFramesSent;
        stats.messages = messagesSent;
        handler.onLeaveRoom(stats);
        return 0;
    }

    public void destroy() {
        Log.i(TAG, "destroy " + roomId);
        if (joined) {
            leaveRoom();
        }
        engine.rooms.remove(this);
    }

    public int renewToken(String token) {
        Log.i(TAG, "renewToken " + roomId);
        return 0;
    }

    public int setAutoSubscribe(boolean enable) {
        Log.i(TAG, "setAutoSubscribe " + enable);
        return 0;
    }

    public int publishStream(MediaStreamType type, boolean publish) {
        Log.i(TAG, "publishStream " + type + " " + publish);
        return 0;
    }

    public int muteLocalStream(MediaStreamType type, boolean mute) {
        Log.i(TAG, "muteLocalStream " + type + " " + mute);
        return 0;
    }

    public int muteRemoteStreams(MediaStreamType type, boolean mute) {
        Log.i(TAG, "muteRemoteStreams " + type + " " + mute);
        return 0;
    }

    /** A frame the engine was given: sent while joined; the first one is told. */
    void onLocalVideoFrame() {
        if (!joined) {
            return;
        }
        videoFramesSent++;
        if (!firstVideoFrameSent) {
            firstVideoFrameSent = true;
            engine.handler.onVideoFrameSendStateChanged(roomId, new RtcUser(userId),
                    FirstFrameSendState.FIRST_FRAME_SEND_STATE_SENT);
        }
    }

    public long sendUserMessage(String uid, String message) {
        return sent(uid, message, null);
    }

    public long sendUserBinaryMessage(String uid, byte[] message) {
        return sent(uid, null, message);
    }

    public long sendRoomMessage(String message) {
        return sent(null, message, null);
    }

    public long sendRoomBinaryMessage(byte[] message) {
        return sent(null, null, message);
    }

    private long sent(String uid, String text, byte[] binary) {
        long id = nextMessageId++;
        messagesSent++;
        lastMessageUid = uid;
        lastMessage = text;
        Log.i(TAG, "send #" + id + " to " + (uid == null ? "room " + roomId : uid) + ": "
                + (text != null ? text : binary.length + " bytes " + new String(binary, StandardCharsets.UTF_8)));
        handler.onUserMessageSendResult(id, 0);
        return id;
    }
}
