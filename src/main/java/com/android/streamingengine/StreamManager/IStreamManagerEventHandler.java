/*
 * Callbacks for room and stream events in which user events and messages carry the room ID. Beyond
 * the node handler it adds onFirstVideoFramePushed, onFirstNoBlackFrame and onClarityChanged. Its
 * GameFirstFrameSendState duplicates the enum in IStreamNodeEventHandler, yet
 * onAudioFrameSendStateChanged takes the IStreamNodeEventHandler enum, so constants of this one
 * cannot be passed there.
 */
package com.android.streamingengine.StreamManager;

import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.GameStreamInfo;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public interface IStreamManagerEventHandler {

    enum GameFirstFrameSendState {

        // 首帧发送状态，采集开始
        FIRST_FRAME_SEND_STATE_SENDING(0),
        // 首帧发送状态，首帧发送成功
        FIRST_FRAME_SEND_STATE_SENT(1),
        // 首帧发送状态，采集停止
        FIRST_FRAME_SEND_STAT_END(2);

        private int state = 0;

        GameFirstFrameSendState(int state) {
            this.state = state;
        }

        /**
         * Returns the code given in the constant's declaration: 0 for sending, 1 for sent, 2 for
         * end.
         */
        public int value() {
            return state;
        }
    }

    void onUserJoined(String roomId, String userId,int elapsed);
    void onUserLeave(String roomId, String userId,int reason);
    abstract void onJoinRoomResult(String roomId, String userId,int error,int rejoinReason,int elapsed);
    abstract void onUserMessageReceived(String roomId,String uid, String message);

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


    abstract void onFirstVideoFramePushed();

    /**
     * 视频无黑屏帧回调
     */
    abstract void onFirstNoBlackFrame();

    abstract void onFirstRemoteVideoFrameDecoded(GameStreamInfo gameStreamInfo);
    abstract void onUserPublishStream(String userId, GameMediaStreamType streamType);
    abstract void onUserUnPublishStream(String userId, GameMediaStreamType streamType,int reason);


    abstract void onError(int error);
    abstract void onWarning(int warn);



    abstract void onAudioFrameSendStateChanged(String userId, IStreamNodeEventHandler.GameFirstFrameSendState state);
    abstract void onLeaveRoom();
    abstract void onTokenWillExpire();
    abstract void onStreamInfo(JSONObject streams);
    abstract void onClarityChanged(int fps,int kbps);
    /**
     * Takes only the event name, whereas the node handler's onEvent also carries event data.
     */
    abstract void onEvent(String event);

    abstract void onUserBinaryMessageReceived(String roomId, String uid, ByteBuffer message);

}
