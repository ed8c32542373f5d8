/*
 * Stand-in for the RTC SDK (an engine that can't be had here): room-level callbacks. Every callback is empty
 * here; a subclass overrides those it wants.
 */
package com.ss.bytertc.engine.handler;

import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.RTCRoomStats;
import com.ss.bytertc.engine.type.StreamRemoveReason;

import java.nio.ByteBuffer;

public abstract class IRTCRoomEventHandler {
    /** extraInfo is JSON text such as {"elapsed":12,"join_type":0}. */
    public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {
    }

    public void onLeaveRoom(RTCRoomStats stats) {
    }

    public void onUserJoined(UserInfo userInfo, int elapsed) {
    }

    public void onUserLeave(String uid, int reason) {
    }

    public void onUserMessageReceived(String uid, String message) {
    }

    public void onUserBinaryMessageReceived(String uid, ByteBuffer message) {
    }

    public void onRoomMessageReceived(String uid, String message) {
    }

    public void onRoomBinaryMessageReceived(String uid, ByteBuffer message) {
    }

    public void onUserPublishStream(String uid, MediaStreamType type) {
    }

    public void onUserUnpublishStream(String uid, MediaStreamType type, StreamRemoveReason reason) {
    }

    /** error 0 is success. */
    public void onUserMessageSendResult(long msgid, int error) {
    }

    public void onRoomStats(RTCRoomStats stats) {
    }

    public void onTokenWillExpire() {
    }

    public void onLocalStreamStats(LocalStreamStats stats) {
    }
}
