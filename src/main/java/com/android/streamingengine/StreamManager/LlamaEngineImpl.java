package com.android.streamingengine.StreamManager;

import android.content.Context;
import android.text.TextUtils;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.GameVideoSink;
import com.android.streamingengine.Bytedance.HWDeviceContext;
import com.android.streamingengine.CaptureConfigure;
import com.bytedance.cloudgame.sllamaengine.engine.ILMVideoFrameObserver;
import com.bytedance.cloudgame.sllamaengine.engine.LMEngine;
import com.bytedance.cloudgame.sllamaengine.engine.LMEngineConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMLocalStreamKey;
import com.bytedance.cloudgame.sllamaengine.engine.LMRemoteStreamKey;
import com.bytedance.cloudgame.sllamaengine.engine.LMRoom;
import com.bytedance.cloudgame.sllamaengine.engine.LMRoomConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMServerConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMVideoEncoderConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMVideoFrame;
import com.bytedance.datachannelpb.MessageData;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * IStreamingEngine over the llama engine (LMEngine), one engine per node: init creates it, unint
 * destroys it, and after that every engine call returns -1. Frames go out as LMVideoFrame
 * (GameVideoFrame.getLlamaVideoFrame), remote frames come back through
 * GameVideoFrame.getGameVideoFrame(LMVideoFrame), and SEI goes through sendSEIMessage.
 */
public class LlamaEngineImpl implements IStreamingEngine {

    private static final String TAG = "LlamaEngineImpl";
    /**
     * Delivery mode handed with every user message: the engine's default.
     */
    private static final int MESSAGE_MODE = 0;
    /**
     * An SEI set by the host goes on one frame, as the node's own SEI does.
     */
    private static final int SEI_REPEAT_COUNT = 1;

    private LMEngine mEngine;
    private LlamaEngineEventHandler mEngineEventHandler;
    private WeakReference<IStreamNodeEventHandler> mStreamingEngineEventHandler;
    private StreamingConfig mStreamingConfig;
    private String mAppId;
    private String mBusinessId;
    private String mDeviceId;
    /**
     * Set by joinRoom; leaving, messages and remote pauses name this room and user.
     */
    private LMLocalStreamKey mLocalStreamKey;
    /**
     * Applied at the next joinRoom. The host never subscribes, so it starts off.
     */
    private boolean mAutoSubscribe = false;

    public LlamaEngineImpl() {
        // This object owns the handler, while the handler keeps only a weak reference back.
        mEngineEventHandler = new LlamaEngineEventHandler(this);
    }

    /**
     * Returns null once the node's handler has been collected, since only a weak reference is
     * kept.
     */
    public IStreamNodeEventHandler getLlamaEngineHandler() {
        return mStreamingEngineEventHandler.get();
    }

    /**
     * Every option goes to the engine as one JSON object; business_id and device_id (the pod id
     * when empty) also go into the server config at join. Returns -1 when the engine can't be
     * created.
     */
    @Override
    public int init(Context context, String appid, HWDeviceContext hwDeviceContext,
                    IStreamNodeEventHandler eventHandler, Map<String, Object> parameters,
                    StreamingConfig config) {
        ALogUtil.d(TAG, "init");
        mStreamingEngineEventHandler = new WeakReference<>(eventHandler);
        mStreamingConfig = config;
        mAppId = appid;
        JSONObject engineParameters = new JSONObject();
        if (parameters != null) {
            engineParameters = new JSONObject(parameters);
            mBusinessId = (String) parameters.get("business_id");
            mDeviceId = (String) parameters.get("device_id");
        }
        if (TextUtils.isEmpty(mDeviceId)) mDeviceId = config.mPodId;

        LMEngineConfig engineConfig = new LMEngineConfig();
        // An empty log path lets the engine pick the app's Downloads folder.
        engineConfig.fileDir = config.mEngineLogPath;
        mEngine = LMEngine.createEngine(context, engineConfig, mEngineEventHandler, engineParameters.toString());
        if (mEngine == null) {
            ALogUtil.e(TAG, "init: llama engine not created");
            return -1;
        }
        return 0;
    }

    @Override
    public int unint() {
        ALogUtil.d(TAG, "unint");
        LMEngine.destroyEngine(mEngine);
        return 0;
    }

    /**
     * The server config comes from the room and StreamingConfig: the llama address, ports and idc,
     * the pod id and AB label, the account and product of the business config.
     */
    @Override
    public int joinRoom(String roomID, String rtcToken, String userId, boolean enableAutoPublish, boolean autoSubscribe) {
        ALogUtil.d(TAG, "joinRoom " + roomID + " user " + userId);
        StreamingConfig.BizConfig bizConfig = mStreamingConfig.getBizConfig();
        mLocalStreamKey = new LMLocalStreamKey(roomID, userId);
        LMRoomConfig roomConfig = new LMRoomConfig(enableAutoPublish, mAutoSubscribe, mAutoSubscribe);
        LMServerConfig serverConfig = new LMServerConfig(
                mStreamingConfig.mInnerLlamaPort > 0 ? new int[]{mStreamingConfig.mInnerLlamaPort} : null,
                rtcToken,
                bizConfig.mAccountId,
                bizConfig.mProductId,
                mBusinessId,
                mAppId,
                mDeviceId,
                mStreamingConfig.mPodId,
                new LMRoom[]{new LMRoom(roomID)},
                mStreamingConfig.mLlamaIdcName,
                0,
                mStreamingConfig.mLlamaIp,
                mStreamingConfig.mLlamaPort > 0 ? new int[]{mStreamingConfig.mLlamaPort} : null,
                mStreamingConfig.mPodAbLabel,
                0);
        return mEngine.joinRoom(mLocalStreamKey, roomConfig, serverConfig);
    }

    @Override
    public int leaveRoom() {
        ALogUtil.d(TAG, "leaveRoom");
        return mEngine.leaveRoom(mLocalStreamKey);
    }

    /**
     * A format the llama frame has no code for (2D texture, encoded frames) throws
     * IllegalArgumentException from getLlamaVideoFrame; the node catches it.
     */
    @Override
    public boolean pushVideoFrame(GameVideoFrame gameVideoFrame) {
        return mEngine.pushExternalVideoFrame(gameVideoFrame.getLlamaVideoFrame()) == 0;
    }

    /**
     * The PCM bytes between the buffer's position and limit, with the timestamp in ms as on the
     * video frames.
     */
    @Override
    public boolean pushAudioFrame(GameAudioFrame audioFrame) {
        ByteBuffer data = audioFrame.buffer.duplicate();
        byte[] pcm = new byte[data.remaining()];
        data.get(pcm);
        return mEngine.pushExternalAudioFrame(pcm, TimeUnit.NANOSECONDS.toMillis(audioFrame.timestamp)) == 0;
    }

    /**
     * As on the native engine: with protobuf support the JSON goes as MessageData binary and a
     * failed conversion returns 0. A null uid is refused by the engine with -2.
     */
    @Override
    public long sendMessage(String uid, String message, long msgId) {
        LMRemoteStreamKey streamKey = new LMRemoteStreamKey(mLocalStreamKey.roomId, uid);
        if (mStreamingConfig.getBizConfig().mIsSupportPb) {
            byte[] byteData = MessageData.fromJson(message);
            if (byteData != null) {
                return mEngine.sendUserBinaryMessage(streamKey, byteData, MESSAGE_MODE);
            } else {
                ALogUtil.e(TAG, "fromJson failed.");
                return 0L;
            }
        }
        return mEngine.sendUserMessage(streamKey, message, MESSAGE_MODE);
    }

    @Override
    public long sendBinaryMessage(String uid, byte[] message) {
        return mEngine.sendUserBinaryMessage(new LMRemoteStreamKey(mLocalStreamKey.roomId, uid), message, MESSAGE_MODE);
    }

    @Override
    public int muteLocalVideoStream(boolean mute) {
        ALogUtil.d(TAG, "muteLocalVideoStream " + mute);
        int type = GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_VIDEO.value;
        return mute ? mEngine.unpublishStream(type) : mEngine.publishStream(type);
    }

    @Override
    public int muteLocalAudioStream(boolean mute) {
        ALogUtil.d(TAG, "muteLocalAudioStream " + mute);
        int type = GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_AUDIO.value;
        return mute ? mEngine.unpublishStream(type) : mEngine.publishStream(type);
    }

    @Override
    public int muteRemoteVideoStream(boolean mute) {
        ALogUtil.d(TAG, "muteRemoteVideoStream " + mute);
        int type = GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_VIDEO.value;
        return mute ? mEngine.pauseAllSubscribedStream(mLocalStreamKey.roomId, type)
                : mEngine.resumeAllSubscribedStream(mLocalStreamKey.roomId, type);
    }

    @Override
    public int muteRemoteAudioStream(boolean mute) {
        ALogUtil.d(TAG, "muteRemoteAudioStream " + mute);
        int type = GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_AUDIO.value;
        return mute ? mEngine.pauseAllSubscribedStream(mLocalStreamKey.roomId, type)
                : mEngine.resumeAllSubscribedStream(mLocalStreamKey.roomId, type);
    }

    /**
     * The llama engine sends one stream, so only the first description is applied.
     */
    @Override
    public int setVideoEncodeConfigure(List<CaptureConfigure.VideoStreamDescription> videoConfig) {
        ALogUtil.d(TAG, "setVideoEncodeConfigure " + videoConfig.toString());
        CaptureConfigure.VideoStreamDescription description = videoConfig.get(0);
        return mEngine.setVideoEncoderConfig(new LMVideoEncoderConfig(description.width, description.height,
                description.frameRate, description.maxKbps, description.minKbps));
    }

    /**
     * The llama engine takes its token only when joining.
     */
    @Override
    public int renewToken(String token) {
        ALogUtil.d(TAG, "renewToken not supported");
        return -1;
    }

    @Override
    public void setMinRenderFps(int fps) {
        ALogUtil.d(TAG, "setMinRenderFps not supported " + fps);
    }

    /**
     * Each frame carries its own rotation (getLlamaVideoFrame), so there is nothing to set.
     */
    @Override
    public void changeRotation(int rotation) {
        ALogUtil.d(TAG, "changeRotation " + rotation);
    }

    /**
     * Only setupRemoteVideoSink is known: every remote frame goes to the sink as a GameVideoFrame.
     * Any other name returns -1.
     */
    @Override
    public long callFun(String funName, Object[] param) {
        long ret = -1;
        switch (funName) {
            case "setupRemoteVideoSink":
                final GameVideoSink videoSink = (GameVideoSink) param[1];
                ret = mEngine.registerVideoFrameObserver(new ILMVideoFrameObserver() {
                    @Override
                    public void onRemoteVideoFrame(LMRemoteStreamKey stream, LMVideoFrame videoFrame) {
                        videoSink.onFrame(GameVideoFrame.getGameVideoFrame(videoFrame));
                    }

                    @Override
                    public void onLocalVideoFrame(LMVideoFrame videoFrame) {
                    }
                });
                break;
            default:
                break;
        }
        return ret;
    }

    @Override
    public void publish(boolean publish) {
        ALogUtil.d(TAG, "publish " + publish);
        int type = GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_BOTH.value;
        if (publish) {
            mEngine.publishStream(type);
        } else {
            mEngine.unpublishStream(type);
        }
    }

    @Override
    public void enableAutoSubscribe(boolean enable) {
        ALogUtil.d(TAG, "enableAutoSubscribe " + enable);
        mAutoSubscribe = enable;
    }

    @Override
    public void setRuntimeParameters(JSONObject runtimeParameter) {
        mEngine.setRuntimeParameters(runtimeParameter.toString());
    }

    @Override
    public void setRTCAudioEventListener(RTCAudioEventListener rtcAudioEventListener, GameAudioChannel channel, GameAudioSampleRate sampleRate) {
        ALogUtil.d(TAG, "setRTCAudioEventListener not supported");
    }

    @Override
    public void setRTCVideoEventListener(RTCVideoEventListener rtcVideoEventListener) {
    }

    @Override
    public void setSeiInfo(String seiInfo) {
        mEngine.sendSEIMessage(seiInfo.getBytes(StandardCharsets.UTF_8), SEI_REPEAT_COUNT);
    }
}
