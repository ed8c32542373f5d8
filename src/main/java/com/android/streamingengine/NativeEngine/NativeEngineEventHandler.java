/*
 * Relays engine events to the IStreamNodeEventHandler stored in a NativeEngineImpl. Most methods
 * fetch the engine from a weak reference, ask it for the current handler and pass their arguments
 * through unchanged. If the engine has been collected or no handler is stored, the event is
 * dropped. onStreamInfo differs: it parses its message as JSON and wraps it under the key
 * onLocalStreamStats before forwarding. Exceptions from the lookup or from the handler are caught
 * and logged, so they do not reach the caller.
 */
package com.android.streamingengine.NativeEngine;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.StreamManager.IStreamNodeEventHandler;
import com.android.streamingengine.StreamManager.RTCAudioEventListener;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public class NativeEngineEventHandler {
    private static final String TAG = "NativeEngineEventHandler";
    /**
     * Weak, so this handler does not keep its engine reachable; once the engine is collected,
     * get() returns null and every later event is ignored.
     */
    private WeakReference<NativeEngineImpl> mNativeEngineImpl;
    private RTCAudioEventListener mAudioListener;

    public NativeEngineEventHandler(NativeEngineImpl engine) {
        mNativeEngineImpl = new WeakReference<NativeEngineImpl>(engine);
    }
    public void onJoinRoomResult(String roomId, final String uid, int code, final int joinType, int elapsed)
    {
        ALogUtil.d(TAG, "onJoinRoomResult roomId=" + roomId + " uid=" + uid + " joinType=" + joinType + " elapsed=" + elapsed);
        try {
            // The handler is looked up again on each event, so one stored later by
            // NativeEngineImpl.init is picked up. Before init, getNativeEngineHandler throws
            // NullPointerException, which the catch below logs.
            NativeEngineImpl engine = mNativeEngineImpl.get();
            if (engine != null) {
                IStreamNodeEventHandler handler = engine.getNativeEngineHandler();
                if (handler != null) {
                    handler.onJoinRoomResult(roomId,uid,code,joinType,elapsed);
                }
            }
        }catch (Exception e) {
            // Only the exception's toString is logged, without a stack trace; the event is lost
            // and the caller sees a normal return.
            ALogUtil.e(TAG, e.toString());
        }
    }

    public void onWarning(int warn) {
        try {
            NativeEngineImpl engine = mNativeEngineImpl.get();
            if (engine != null) {
                IStreamNodeEventHandler handler = engine.getNativeEngineHandler();
                if (handler != null) {
                    handler.onWarning(warn);
                }
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    public void onError(int err) {
        try {
            NativeEngineImpl engine = mNativeEngineImpl.get();
            if (engine != null) {
                IStreamNodeEventHandler handler = engine.getNativeEngineHandler();
                if (handler != null) {
                    handler.onError(err);
                }
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    public void onLeaveRoom() {
        try {
            NativeEngineImpl engine = mNativeEngineImpl.get();
            if (engine != null) {
                IStreamNodeEventHandler handler = engine.getNativeEngineHandler();
                if (handler != null) {
                    handler.onLeaveRoom();
                }
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }
    public void onUserJoined(String uid, int elapsed) {
        try {
            NativeEngineImpl engine = mNativeEngineImpl.get();
            if (engine != null) {
                IStreamNodeEventHandler handler = engine.getNativeEngineHandler();
                if (handler != null) {
                    handler.onUserJoined(uid,elapsed);
                }
            }
       }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
       }
    }
    public void onUserLeave(String uid, int reason) {
        try {
            NativeEngineImpl engine = mNativeEngineImpl.get();
            if (engine != null) {
                IStreamNodeEventHandler handler = engine.getNativeEngineHandler();
                if (handler != null) {
                    handler.onUserLeave(uid,reason);
                }
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    public void onUserMessageReceived(String uid, String msg) {
        try {
            NativeEngineImpl engine = mNativeEngineImpl.get();
            if (engine != null) {
                IStreamNodeEventHandler handler = engine.getNativeEngineHandler();
                if (handler != null) {
                    handler.onUserMessageReceived(uid, msg);
                }
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    public void onAudioFrameSendStateChanged(String stream_id, int state) {
        // Not forwarded to the stream node handler
        try {
            NativeEngineImpl engine = mNativeEngineImpl.get();
            if (engine != null) {
                engine.getNativeEngineHandler();
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }
    public void onStreamInfo(String msg) {
        try {
            NativeEngineImpl engine = mNativeEngineImpl.get();
            if (engine != null) {
                IStreamNodeEventHandler handler = engine.getNativeEngineHandler();
                if (handler != null) {
                    // An invalid msg throws JSONException, which is logged below, and the handler
                    // is not called. For example, msg {"fps":30} reaches the handler as
                    // {"onLocalStreamStats":{"fps":30}}.
                    JSONObject json = new JSONObject(msg);
                    JSONObject wrapped = new JSONObject();
                    wrapped.put("onLocalStreamStats", json);
                    handler.onStreamInfo(wrapped);
                }
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }
    public void onFirstVideoFrameSend(String uid) {
        try {
            NativeEngineImpl engine = mNativeEngineImpl.get();
            if (engine != null) {
                IStreamNodeEventHandler handler = engine.getNativeEngineHandler();
                if (handler != null) {
                    handler.onFirstVideoFrameSend(uid);
                }
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }
    public void onFirstAudioFrameSend(String uid) {
        try {
            NativeEngineImpl engine = mNativeEngineImpl.get();
            if (engine != null) {
                IStreamNodeEventHandler handler = engine.getNativeEngineHandler();
                if (handler != null) {
                    handler.onFirstAudioFrameSend(uid);
                }
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    /**
     * The ByteBuffer is handed on as is; this method neither reads it nor changes its position or
     * limit.
     */
    public void onUserBinaryMessageReceived(String uid, ByteBuffer msg) {
        try {
            NativeEngineImpl engine = mNativeEngineImpl.get();
            if (engine != null) {
                IStreamNodeEventHandler handler = engine.getNativeEngineHandler();
                if (handler != null) {
                    handler.onUserBinaryMessageReceived(uid, msg);
                }
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }
}
