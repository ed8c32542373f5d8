package com.android.streamingengine.StreamManager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.android.cloudgame.Monitor.MonitorCaptureVideoHelper;
import com.android.cloudgame.Monitor.MonitorEngineHelper;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AppConfigManager;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.OnPushAudioDataListener;
import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.GameStreamInfo;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The object a pod's host creates to stream. It owns one handler thread shared by its rooms, a
 * StreamNode per room id and the AudioNode that records the device's sound for the main room.
 * Every node callback goes to the IStreamManagerEventHandler given here, on the thread it arrives
 * on, without the room id where the handler's method has none. Everything else the host does to a
 * room goes through getStreamNode.
 */
public class StreamManager implements OnPushAudioDataListener {
    private static final String TAG = "StreamManager";

    private final Context mContext;
    private final IStreamManagerEventHandler mEventHandler;
    private final Handler mHandler;
    private final Map<String, StreamNode> mStreamNodes = new ConcurrentHashMap<>();
    private final AudioNode mAudioNode = new AudioNode();
    private volatile String mMainRoomId;
    private volatile boolean mEnableRotation = true;
    private volatile boolean mFixedRotation = false;
    private volatile boolean mMultiPlayerMode = false;

    public StreamManager(Context context, IStreamManagerEventHandler eventHandler) {
        mContext = context;
        mEventHandler = eventHandler;
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mHandler = new Handler(thread.getLooper());
        mAudioNode.init(this, context);
        MonitorEngineHelper.initStreamSDK(new HashMap<>(), System.currentTimeMillis());
    }

    /**
     * Creates the room's node, starts its capture (unless isHost) and engine, and joins the room.
     * The join result arrives later through onJoinRoomResult. The main room's config becomes the
     * app's config, and the main room gets the device's sound when mAudioInnerCapture is set.
     * Returns false when the room already exists or its engine fails to start.
     */
    public synchronized boolean startRoom(StreamingConfig config, RoomInfo roomInfo, boolean isHost, boolean isMainRoom) {
        ALogUtil.i(TAG, "startRoom " + roomInfo.roomId + " host:" + isHost + " main:" + isMainRoom);
        if (mStreamNodes.containsKey(roomInfo.roomId)) {
            ALogUtil.e(TAG, "room already started " + roomInfo.roomId);
            return false;
        }
        if (isMainRoom) {
            AppConfigManager.getInstance().setStreamingConfig(config);
        }
        StreamNode node = new StreamNode(mHandler, this, isHost);
        mStreamNodes.put(roomInfo.roomId, node);
        node.init(mContext, config, roomInfo, isMainRoom);
        MonitorEngineHelper.reportStreamCreate(isHost ? 0 : node.getCaptureType(), config.mAudioInnerCapture ? 1 : 0, config.toString());

        EngineFactory.EngineType engineType = EngineFactory.EngineType.BYTE_RTC;
        if ("llama".equals(config.mMediaProvider)) {
            engineType = EngineFactory.EngineType.LLAMA;
        } else if (!isHost && node.getCaptureType() == FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA) {
            // Capture 6 hands its CUDA context to the native engine.
            engineType = EngineFactory.EngineType.NATIVE;
        }
        ALogUtil.i(TAG, "startRoom engine " + engineType);
        if (!node.createStreamingEngine(engineType)) {
            ALogUtil.e(TAG, "startRoom engine failed " + roomInfo.roomId);
            mStreamNodes.remove(roomInfo.roomId);
            node.destroyStreamingEngine();
            MonitorCaptureVideoHelper.getInstance().removeStreamStatistics(roomInfo.roomId);
            return false;
        }
        MonitorEngineHelper.reportStreamStart();
        if (isMainRoom) {
            mMainRoomId = roomInfo.roomId;
            if (config.mAudioInnerCapture) {
                mAudioNode.start();
            }
        }
        return true;
    }

    /**
     * Leaves the room and destroys its engine and capture.
     */
    public synchronized void stopRoom(String roomId) {
        ALogUtil.i(TAG, "stopRoom " + roomId);
        StreamNode node = mStreamNodes.remove(roomId);
        if (node == null) {
            return;
        }
        if (roomId.equals(mMainRoomId)) {
            mMainRoomId = null;
            mAudioNode.stop();
        }
        node.stopPush();
        node.destroyStreamingEngine();
        MonitorCaptureVideoHelper.getInstance().removeStreamStatistics(roomId);
        MonitorEngineHelper.reportStreamDestroy(0);
    }

    public StreamNode getStreamNode(String roomId) {
        return mStreamNodes.get(roomId);
    }

    /**
     * Whether frames carry the screen rotation; applies to captures made later too.
     */
    public void enableRotation(boolean enable) {
        mEnableRotation = enable;
        FrameCaptureFactory.enableRotation(enable);
        for (StreamNode node : mStreamNodes.values()) {
            node.enableRotation(enable);
        }
    }

    /**
     * With rotation enabled, fixed rotation tags every frame with 270 instead of the screen's.
     */
    public void fixedRotation(boolean fixed) {
        mFixedRotation = fixed;
        for (StreamNode node : mStreamNodes.values()) {
            node.fixedRotation(fixed);
        }
    }

    /**
     * In multi-player mode, rooms that are not the host's take the capture the host registered
     * with FrameCaptureFactory.setFrameCapture for type 9.
     */
    public void setMultiPlayerMode(boolean multiPlayerMode) {
        mMultiPlayerMode = multiPlayerMode;
    }

    /**
     * The device's sound goes to the main room.
     */
    @Override
    public void onPushAudioData(GameAudioFrame frame) {
        String mainRoomId = mMainRoomId;
        StreamNode node = mainRoomId == null ? null : mStreamNodes.get(mainRoomId);
        if (node != null) {
            node.pushAudioFrame(frame, System.currentTimeMillis());
        }
    }

    boolean isMultiPlayerMode() {
        return mMultiPlayerMode;
    }

    boolean getIsEnableRotation() {
        return mEnableRotation;
    }

    boolean getFixedRotation() {
        return mFixedRotation;
    }

    // Node callbacks, forwarded to the host's handler.

    void onJoinRoomResult(String roomId, String uid, int result, int rejoinReason, int elapsed) {
        mEventHandler.onJoinRoomResult(roomId, uid, result, rejoinReason, elapsed);
    }

    void onWarning(String roomId, int warn) {
        mEventHandler.onWarning(warn);
    }

    void onError(String roomId, int error) {
        mEventHandler.onError(error);
    }

    void onLeaveRoom(String roomId) {
        mEventHandler.onLeaveRoom();
    }

    void onUserJoined(String roomId, String uid, int elapsed) {
        mEventHandler.onUserJoined(roomId, uid, elapsed);
    }

    void onUserLeave(String roomId, String uid, int reason) {
        MonitorEngineHelper.reportStreamClientUserLeave(roomId, uid, reason);
        mEventHandler.onUserLeave(roomId, uid, reason);
    }

    void onUserMessageReceived(String roomId, String uid, String message) {
        mEventHandler.onUserMessageReceived(roomId, uid, message);
    }

    void onUserBinaryMessageReceived(String roomId, String uid, ByteBuffer buffer) {
        mEventHandler.onUserBinaryMessageReceived(roomId, uid, buffer);
    }

    void onStreamInfo(String roomId, JSONObject streamInfo) {
        mEventHandler.onStreamInfo(streamInfo);
    }

    void onFirstVideoFrameSend(String roomId, String uid) {
        mEventHandler.onFirstVideoFrameSend(uid);
    }

    void onFirstRemoteVideoFrameDecoded(String roomId, GameStreamInfo info) {
        mEventHandler.onFirstRemoteVideoFrameDecoded(info);
    }

    void onUserPublishStream(String roomId, String uid, GameMediaStreamType type) {
        mEventHandler.onUserPublishStream(uid, type);
    }

    void onUserUnPublishStream(String roomId, String uid, GameMediaStreamType type, int reason) {
        mEventHandler.onUserUnPublishStream(uid, type, reason);
    }

    void onTokenWillExpire(String roomId) {
        mEventHandler.onTokenWillExpire();
    }

    void onFirstVideoFramePushed(String roomId) {
        mEventHandler.onFirstVideoFramePushed();
    }

    void onFirstNoBlackFrame(String roomId) {
        mEventHandler.onFirstNoBlackFrame();
    }

    /**
     * The node passes fps and kbps; they go on in that order.
     */
    void onClarityChanged(String roomId, int fps, int kbps) {
        mEventHandler.onClarityChanged(fps, kbps);
    }

    void onEvent(String roomId, String eventJson) {
        mEventHandler.onEvent(eventJson);
    }
}
