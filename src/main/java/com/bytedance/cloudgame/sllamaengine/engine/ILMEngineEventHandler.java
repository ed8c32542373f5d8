package com.bytedance.cloudgame.sllamaengine.engine;

import java.nio.ByteBuffer;

/**
 * The engine's callbacks. The native engine calls them on its own threads; LMEngineImpl calls
 * onError and the two local state callbacks itself.
 */
public interface ILMEngineEventHandler {
    /**
     * errorCode 0 is a successful join; joinType 0 a first join, 1 a rejoin; elapsed in ms.
     */
    void onJoinRoomResult(String roomId, String userId, int errorCode, int joinType, int elapsed);

    void onLeaveRoom();

    void onUserJoined(String userId, int elapsed);

    void onUserLeave(String userId, int reason);

    void onUserMessageReceived(String userId, String message);

    void onUserBinaryMessageReceived(String userId, ByteBuffer message);

    void onFirstLocalVideoFrameSent(String userId);

    void onFirstLocalAudioFrameSent(String userId);

    void onLocalStreamStats(LocalAudioStats audioStats, LocalVideoStats videoStats);

    void onWarning(int warn);

    /**
     * Codes from joinRoom's checks: -4001 no server config, -4004 no user id, -4005 no token,
     * -4000 other bad input.
     */
    void onError(String roomId, int errorType, int code);

    /**
     * state 2 with error 0 after an encoder config is applied, state 3 with error 6 when it fails.
     */
    void onLocalVideoStateChanged(int state, int error);

    /**
     * state 2 with error 0 after an encoder config is applied, state 3 with error 5 when it fails.
     */
    void onLocalAudioStateChanged(int state, int error);
}
