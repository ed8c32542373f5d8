/*
 * Adapts the ByteRTC engine's callbacks to the app's IStreamNodeEventHandler. Video-level events
 * arrive on this class directly. Room-level events arrive on the inner IRTCRoomEventHandler
 * returned by getRoomEventHandler, which has to be registered with the room on its own. Most
 * callbacks log and forward to the handler given to the constructor, sometimes converting engine
 * types first: stream keys become GameStreamInfo, engine stream types become GameMediaStreamType,
 * and the JSON extra info becomes a join type and elapsed time. The target bitrate and frame rate
 * set through setTargetInfo are the only state shared with the stats callback, which adds them to
 * its report.
 */
package com.android.streamingengine.StreamManager;

import android.text.TextUtils;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AppConfigManager;
import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.GameStreamInfo;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.VideoFrameInfo;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.handler.IRTCVideoEventHandler;
import com.ss.bytertc.engine.type.FirstFrameSendState;
import com.ss.bytertc.engine.type.LocalAudioStats;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.type.LocalVideoStats;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.RTCRoomStats;
import com.ss.bytertc.engine.type.RtcUser;
import com.ss.bytertc.engine.type.StreamRemoveReason;
import com.ss.bytertc.engine.utils.LogUtil;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class RtcEventHandler extends IRTCVideoEventHandler {
    private static final String TAG = "RtcEventHandler";
    /**
     * Every forwarding callback dereferences this handler without a check, so the constructor
     * needs a non-null handler.
     */
    private IStreamNodeEventHandler mCallbackHandler;
    private String mRoomId;
    /**
     * Both targets stay 0 until setTargetInfo is called, and the stats report shows 0 for
     * targetKBitrate and targetFrameRate until then.
     */
    private int mVideoBitrate = 0;
    private int mFps = 0;;

    public RtcEventHandler(IStreamNodeEventHandler handler) {
        mCallbackHandler = handler;
    }

    public void setRoomid(String roomid) {
        mRoomId = roomid;
    }

    public void setTargetInfo(int videoBitrate, int fps) {
        mVideoBitrate = videoBitrate;
        mFps = fps;
    }


    /**
     * Always returns the same instance, because the field is final and set when this object is
     * built.
     */
    public IRTCRoomEventHandler getRoomEventHandler() {
        return mRtcRoomEventHandler;
    }


    @Override
    public void onWarning(int warn) {
        printLog(LOG_INFO,"onWarning : " + warn);
        mCallbackHandler.onWarning(warn);
    }

    @Override
    public void onError(int err) {
        printLog(LOG_ERROR,"onError: " + err);
        mCallbackHandler.onError(err);
    }

    @Override
    public void onNetworkTypeChanged(int type)
    {
        printLog(LOG_INFO,"onNetworkTypeChanged: " + type);
    }

    @Override
    public void onLoggerMessage(LogUtil.LogLevel level, String msg, Throwable throwable) {

    }

    @Override
    public void onVideoFrameSendStateChanged(String roomId, RtcUser user, FirstFrameSendState state) {
        printLog(LOG_INFO,"[roomid:" + roomId + "]onVideoFrameSendStateChanged user " + user + " state " + state);
        // Only the SENT state reaches the app handler; every other send state is just logged.
        if (state == FirstFrameSendState.FIRST_FRAME_SEND_STATE_SENT) {
            mCallbackHandler.onFirstVideoFrameSend(user.userId);
        }
    }

    @Override
    public void onFirstRemoteVideoFrameDecoded(RemoteStreamKey remoteStreamKey, VideoFrameInfo frameInfo) {
        printLog(LOG_INFO,"onFirstRemoteVideoFrameDecoded  "
                + remoteStreamKey.getUserId() + ","
                + remoteStreamKey.toString() + " frameInfo:" + frameInfo);
        // The stream index enum is reduced to its int value, so GameStreamInfo holds only plain
        // data.
        GameStreamInfo streamInfo = new GameStreamInfo(remoteStreamKey.roomId,
                remoteStreamKey.userId,remoteStreamKey.getStreamIndex().value());
        mCallbackHandler.onFirstRemoteVideoFrameDecoded(streamInfo);
    }

    private final IRTCRoomEventHandler mRtcRoomEventHandler = new IRTCRoomEventHandler() {
        @Override
        public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {
            // Both values stay 0 when extraInfo is empty, when a key is missing or null, or when
            // parsing fails. For example, extraInfo {"elapsed":120} gives elapsed 120 and joinType
            // 0.
            int joinType  = 0;
            int elapsed = 0;
            if (!TextUtils.isEmpty(extraInfo)) {
                try {
                    JSONObject data = new JSONObject(extraInfo);

                    if (data.has("elapsed") && !data.isNull("elapsed")) {
                        elapsed = data.getInt("elapsed");
                    }

                    if (data.has("join_type") && !data.isNull("join_type")) {
                        joinType = data.getInt("join_type");
                    }

                } catch (JSONException e) {
                    // The parse error is swallowed and the result is still forwarded. If "elapsed"
                    // is not numeric, getInt throws before "join_type" is read, so both values
                    // stay 0.
                    e.printStackTrace();
                }
            }
            printLog(LOG_INFO,"onJoinRoomResult: " + state + " joinType: " + joinType
                    + " elapsed: " + elapsed + " extraInfo: " + extraInfo);
            // Every room state change is reported as a join result, with the raw state code passed
            // through unchanged.
            mCallbackHandler.onJoinRoomResult(roomId, uid, state, joinType, elapsed);
        }

        @Override
        public void onLeaveRoom(RTCRoomStats stats) {
            printLog(LOG_INFO,"onLeaveRoom  "
                    + " stats : " + ((stats == null ) ? "null" : stats.toString()));
            mCallbackHandler.onLeaveRoom();
        }

        @Override
        public void onUserJoined(UserInfo userInfo, int elapsed) {
            printLog(LOG_INFO,
                    "onUserJoined uid = " + userInfo.getUid() + " elapsed:" + elapsed);
            // Only this forward is wrapped, so an exception from the app handler is logged instead
            // of propagating back into the engine's callback.
            try {
                mCallbackHandler.onUserJoined(userInfo.getUid(), elapsed);
            } catch (Exception e) {
                e.printStackTrace();
                printLog(LOG_ERROR, "onUserJoined eror: " + e.toString() );
            }
        }

        @Override
        public void onUserLeave(String uid, int reason) {
            printLog(LOG_INFO,
                    "onUserOffline uid = " + uid + " reason = " + reason);
            mCallbackHandler.onUserLeave(uid, reason);
        }

        @Override
        public void onUserMessageReceived(String uid, String message) {
            // The message text reaches the log only when the data channel debug flag is on; the
            // message is forwarded either way.
            if(AppConfigManager.mDebugDatachannel) {
                ALogUtil.d(TAG,"onUserMessageReceived from " + uid
                        + " message " + message);
            }
            mCallbackHandler.onUserMessageReceived(uid, message);
        }

        @Override
        public void onUserBinaryMessageReceived(String uid, ByteBuffer message) {
            // Binary messages are forwarded with no logging, and the buffer goes to the app
            // handler as received.
            mCallbackHandler.onUserBinaryMessageReceived(uid, message);
        }

        @Override
        public void onRoomMessageReceived(String uid, String message) {
        }

        @Override
        public void onRoomBinaryMessageReceived(String uid, ByteBuffer message) {
        }

        @Override
        public void onUserPublishStream(String uid, MediaStreamType type) {
            printLog(LOG_INFO,"onUserPublishStream  "
                    + uid);
            // The conversion passes the engine enum's int value to GameMediaStreamType.valueOf, so
            // both enums must use the same numbering.
            mCallbackHandler.onUserPublishStream(uid, GameMediaStreamType.valueOf(type.value));
        }

        @Override
        public void onUserUnpublishStream(String uid, MediaStreamType type, StreamRemoveReason reason) {
            printLog(LOG_INFO,"onUserUnPublishStream  "
                    + "uid:" + uid + " type:" + type + " reason:" + reason);
            mCallbackHandler.onUserUnPublishStream(uid, GameMediaStreamType.valueOf(type.value), reason.value());
        }

        @Override
        public void onUserMessageSendResult(long msgid, int error) {
            // Only failed sends (a nonzero error) are logged; successful sends produce nothing,
            // and nothing is forwarded either way.
            if(error != 0) {
                printLog(LOG_ERROR, "onUserMessageSendResult  "
                        + "msgid:" + msgid + " error:" + error);
            }
        }

        @Override
        public void onRoomStats(RTCRoomStats stats) {
        }

        @Override
        public void onTokenWillExpire() {
            // The token expiry warning is forwarded so the app handler can supply a new token
            // before the session is cut off.
            mCallbackHandler.onTokenWillExpire();
        }

		@Override
        public void onLocalStreamStats(LocalStreamStats stats)
        {
            // A null report is dropped without calling the app handler.
            if(stats == null) {
                return;
            }
            // Any exception while building the report is caught and logged, including a null
            // audioStats or videoStats, and no partial event is sent.
            try {
                JSONObject localStreamStats = new JSONObject();
                //audio
                LocalAudioStats audioStats = stats.audioStats;
                LocalVideoStats videoStats = stats.videoStats;

                JSONObject audioJson  = new JSONObject();
                audioJson.put("audioLossRate",audioStats.audioLossRate);
                audioJson.put("sendKBitrate",audioStats.sendKBitrate);
                audioJson.put("recordSampleRate",audioStats.recordSampleRate);
                audioJson.put("statsInterval",audioStats.statsInterval);
                audioJson.put("rtt",audioStats.rtt);
                audioJson.put("numChannels",audioStats.numChannels);
                audioJson.put("sentSampleRate",audioStats.sentSampleRate);

                localStreamStats.put("audioStats", audioJson);
                JSONObject videoJson  = new JSONObject();
                videoJson.put("sentKBitrate",videoStats.sentKBitrate);
                videoJson.put("inputFrameRate",videoStats.inputFrameRate);
                videoJson.put("sentFrameRate",videoStats.sentFrameRate);
                videoJson.put("encoderOutputFrameRate",videoStats.encoderOutputFrameRate);
                // These two fields come from setTargetInfo rather than from the engine, so each
                // report places the configured targets next to the measured sent bitrate and frame
                // rate.
                videoJson.put("targetKBitrate",mVideoBitrate);
                videoJson.put("targetFrameRate",mFps);
                videoJson.put("statsInterval",videoStats.statsInterval);
                videoJson.put("videoLossRate",videoStats.videoLossRate);
                videoJson.put("rtt",videoStats.rtt);
                videoJson.put("encodedBitrate",videoStats.encodedBitrate);
                videoJson.put("encodedFrameWidth",videoStats.encodedFrameWidth);
                videoJson.put("encodedFrameHeight",videoStats.encodedFrameHeight);
                videoJson.put("encodedFrameCount",videoStats.encodedFrameCount);
                videoJson.put("codecType",videoStats.codecType);
                videoJson.put("isPSNROn",videoStats.isPSNROn);

                JSONObject onLocalStreamStats = new JSONObject();
                onLocalStreamStats.put("audioStats", audioJson);
                onLocalStreamStats.put("videoStats", videoJson);

                // The app handler receives
                // {"onLocalStreamStats":{"audioStats":{...},"videoStats":{...}}}; the outer key
                // names the event type.
                JSONObject statsEvent = new JSONObject();
                statsEvent.put("onLocalStreamStats",onLocalStreamStats);
                mCallbackHandler.onStreamInfo(statsEvent);
            }catch (Exception e) {
                printLog(LOG_ERROR,e.toString());
            }
        }
    };

    /**
     * Any level other than LOG_INFO or LOG_DEBUG is logged as an error.
     */
    private int LOG_INFO = 0;
    private int LOG_DEBUG = 1;
    private int LOG_ERROR = 2;
    private void printLog(int level, String log) {
        // Each line is prefixed with this instance's string form, so lines from different handler
        // instances can be told apart.
        String log_str = "[RtcEventHandler:" + this + "] " + log;
        if (level == LOG_INFO) {
            ALogUtil.i(TAG, log_str);
        } else if (level == LOG_DEBUG) {
            ALogUtil.d(TAG, log_str);
        } else {
            ALogUtil.e(TAG, log_str);
        }
    }
}
