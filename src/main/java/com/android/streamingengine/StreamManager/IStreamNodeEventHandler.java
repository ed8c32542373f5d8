/*
 * Per-node event callbacks that mirror IStreamManagerEventHandler but drop the room ID from user
 * and message callbacks. They also pass extra data to onEvent and add onEncoderParameter for
 * encoder settings. Its GameFirstFrameSendState is the enum type that both handlers'
 * onAudioFrameSendStateChanged use.
 */
package com.android.streamingengine.StreamManager;

import com.android.streamingengine.Bytedance.EncoderSetting;
import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.GameStreamInfo;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public interface IStreamNodeEventHandler {

    enum GameFirstFrameSendState {

        // 首帧发送状态，采集开始
        FIRST_FRAME_SEND_STATE_SENDING(0),
        // 首帧发送状态，首帧发送成功
        FIRST_FRAME_SEND_STATE_SENT(1),
        // 首帧发送状态，采集停止
        FIRST_FRAME_SEND_STAT_END(2);
        private int state = 0;
        GameFirstFrameSendState(int state) { this.state = state; }
        /**
         * Yields 0, 1 or 2 as declared; nothing here writes state after construction, so a
         * constant's code stays fixed.
         */
        public int value() { return state; }
    }

     void onUserJoined(String userId,int elapsed);
     void onUserLeave(String userId,int reason);
    /**
     * Unlike the other user callbacks here, join results still carry the room ID.
     */
    abstract void onJoinRoomResult(String roomId, String userId,int error,int rejoinReason,int elapsed);
    abstract void onUserMessageReceived(String uid, String message);

    /**
     * 视频首帧发送成功回调， android单独回调
     * @param userId 上报userId
     */
    abstract void onFirstVideoFrameSend(String userId);
    /**
     * 音频首帧发送成功回调， android单独回调
     * @param userId 上报userId
     */
    abstract void onFirstAudioFrameSend(String userId);

    abstract  void  onFirstRemoteVideoFrameDecoded(GameStreamInfo gameStreamInfo);
    abstract void onUserPublishStream(String userId,GameMediaStreamType streamType);
    abstract void onUserUnPublishStream(String userId, GameMediaStreamType streamType,int reason);


    abstract void onError(int error);
    abstract void onWarning(int warn);



    abstract void onAudioFrameSendStateChanged(String userId, GameFirstFrameSendState state);
    abstract void onLeaveRoom();
    abstract void onTokenWillExpire();
    abstract void onStreamInfo(JSONObject streams);
    abstract void onEvent(String event, String eventData);

    abstract void onUserBinaryMessageReceived(String uid, ByteBuffer message);


    abstract void onEncoderParameter(EncoderSetting encoderSetting);
}
