/*
 * Adapts each ILMEngineEventHandler callback to the matching IStreamNodeEventHandler call,
 * renaming where the two interfaces differ and reshaping local stream stats into JSON. Every
 * forwarding method resolves its target afresh through nodeHandler, which follows two weak links:
 * from this handler to its LlamaEngineImpl, then from the engine to the node's handler. Join
 * results and errors are logged before forwarding, so they appear in the log even when the event
 * is dropped. The local video and audio state changes are only logged.
 */
package com.android.streamingengine.StreamManager;

import com.android.cloudgame.utils.log.ALogUtil;
import com.bytedance.cloudgame.sllamaengine.engine.ILMEngineEventHandler;
import com.bytedance.cloudgame.sllamaengine.engine.LocalAudioStats;
import com.bytedance.cloudgame.sllamaengine.engine.LocalVideoStats;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Relays the llama engine's events to the IStreamNodeEventHandler given to LlamaEngineImpl.init,
 * as NativeEngineEventHandler does for the native engine: an event is dropped when the engine or
 * its handler is gone, and nothing thrown by the handler reaches the engine.
 */
public class LlamaEngineEventHandler implements ILMEngineEventHandler {
    private static final String TAG = "LlamaEngineEventHandler";
    /**
     * Held weakly because the engine owns this handler.
     */
    private WeakReference<LlamaEngineImpl> mLlamaEngineImpl;

    /**
     * Takes only a weak reference, so this handler never keeps the engine alive.
     */
    public LlamaEngineEventHandler(LlamaEngineImpl engine) {
        mLlamaEngineImpl = new WeakReference<LlamaEngineImpl>(engine);
    }

    /**
     * Returns null when either weak link has been cleared. Each caller runs it inside its try, so
     * a lookup made before LlamaEngineImpl.init has set the handler reference throws
     * NullPointerException in getLlamaEngineHandler. That exception is logged and the event is
     * dropped rather than thrown back into the engine.
     */
    private IStreamNodeEventHandler nodeHandler() {
        LlamaEngineImpl engine = mLlamaEngineImpl.get();
        return engine == null ? null : engine.getLlamaEngineHandler();
    }

    @Override
    public void onJoinRoomResult(String roomId, String userId, int errorCode, int joinType, int elapsed) {
        // Logged before the lookup so the result code is kept even when the node is gone.
        ALogUtil.d(TAG, "onJoinRoomResult roomId=" + roomId + " uid=" + userId + " code=" + errorCode + " joinType=" + joinType + " elapsed=" + elapsed);
        // The same try, null check and log-on-Exception shape repeats in each forwarding method
        // below, so a failure in one event does not stop later ones.
        try {
            IStreamNodeEventHandler handler = nodeHandler();
            if (handler != null) {
                handler.onJoinRoomResult(roomId, userId, errorCode, joinType, elapsed);
            }
        } catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    @Override
    public void onLeaveRoom() {
        try {
            IStreamNodeEventHandler handler = nodeHandler();
            if (handler != null) {
                // No room id comes with this event, so the node learns only that a leave happened.
                handler.onLeaveRoom();
            }
        } catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    @Override
    public void onUserJoined(String userId, int elapsed) {
        try {
            IStreamNodeEventHandler handler = nodeHandler();
            if (handler != null) {
                handler.onUserJoined(userId, elapsed);
            }
        } catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    @Override
    public void onUserLeave(String userId, int reason) {
        try {
            IStreamNodeEventHandler handler = nodeHandler();
            if (handler != null) {
                handler.onUserLeave(userId, reason);
            }
        } catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    @Override
    public void onUserMessageReceived(String userId, String message) {
        try {
            IStreamNodeEventHandler handler = nodeHandler();
            if (handler != null) {
                handler.onUserMessageReceived(userId, message);
            }
        } catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    @Override
    public void onUserBinaryMessageReceived(String userId, ByteBuffer message) {
        try {
            IStreamNodeEventHandler handler = nodeHandler();
            if (handler != null) {
                handler.onUserBinaryMessageReceived(userId, message);
            }
        } catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    @Override
    public void onFirstLocalVideoFrameSent(String userId) {
        try {
            IStreamNodeEventHandler handler = nodeHandler();
            if (handler != null) {
                // The node's callback is named onFirstVideoFrameSend, and only the user id is
                // passed.
                handler.onFirstVideoFrameSend(userId);
            }
        } catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    @Override
    public void onFirstLocalAudioFrameSent(String userId) {
        try {
            IStreamNodeEventHandler handler = nodeHandler();
            if (handler != null) {
                // Same mapping for audio: onFirstLocalAudioFrameSent becomes
                // onFirstAudioFrameSend.
                handler.onFirstAudioFrameSend(userId);
            }
        } catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    /**
     * Passed on in the shape the node reads: {"onLocalStreamStats":{"videoStats":{"codecType",
     * "isPSNROn","rtt","videoLossRate"}}}.
     */
    @Override
    public void onLocalStreamStats(LocalAudioStats audioStats, LocalVideoStats videoStats) {
        try {
            IStreamNodeEventHandler handler = nodeHandler();
            if (handler != null) {
                // audioStats is not read. The JSON is built only once a handler is found, so a
                // dropped event allocates nothing, and a null videoStats throws here and is logged
                // by the catch.
                JSONObject video = new JSONObject();
                video.put("codecType", videoStats.codecType);
                video.put("isPSNROn", videoStats.isPSNROn);
                video.put("rtt", videoStats.rtt);
                video.put("videoLossRate", videoStats.videoLossRate);
                JSONObject stats = new JSONObject();
                stats.put("videoStats", video);
                JSONObject json = new JSONObject();
                json.put("onLocalStreamStats", stats);
                handler.onStreamInfo(json);
            }
        } catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    @Override
    public void onWarning(int warn) {
        try {
            IStreamNodeEventHandler handler = nodeHandler();
            if (handler != null) {
                handler.onWarning(warn);
            }
        } catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    @Override
    public void onError(String roomId, int errorType, int code) {
        // The log line carries roomId and code, and errorType is not recorded anywhere.
        ALogUtil.e(TAG, "onError roomId=" + roomId + " code=" + code);
        try {
            IStreamNodeEventHandler handler = nodeHandler();
            if (handler != null) {
                // The node receives only the code, so errors from different rooms or of different
                // types arrive alike.
                handler.onError(code);
            }
        } catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    /**
     * Only logged: the node has no callback for the local stream states.
     */
    @Override
    public void onLocalVideoStateChanged(int state, int error) {
        ALogUtil.d(TAG, "onLocalVideoStateChanged state=" + state + " error=" + error);
    }

    @Override
    public void onLocalAudioStateChanged(int state, int error) {
        // As with the video state, nothing is forwarded.
        ALogUtil.d(TAG, "onLocalAudioStateChanged state=" + state + " error=" + error);
    }
}
