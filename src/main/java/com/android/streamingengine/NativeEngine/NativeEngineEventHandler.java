package com.android.streamingengine.NativeEngine;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.StreamManager.IStreamNodeEventHandler;
import com.android.streamingengine.StreamManager.RTCAudioEventListener;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Relays engine events to the IStreamNodeEventHandler registered in NativeEngineImpl.init. Every
 * callback has the same shape: resolve the engine, then its handler, and drop the event silently
 * when either is gone.
 */
public class NativeEngineEventHandler {
    private static final String TAG = "NativeEngineEventHandler";
    /**
     * Held weakly because the engine owns this handler; this way the handler never keeps the
     * engine alive. Events that arrive after the engine is collected are dropped.
     */
    private WeakReference<NativeEngineImpl> mNativeEngineImpl;
    private RTCAudioEventListener mAudioListener;

    public NativeEngineEventHandler(NativeEngineImpl rtcEngine) {
        mNativeEngineImpl = new WeakReference<NativeEngineImpl>(rtcEngine);
    }
    public void onJoinRoomResult(String channel, final String uid, int code, final int reJoin, int time)
    {
        // Logged before the lookup, so the result is recorded even when no handler receives it.
        ALogUtil.d(TAG, "onJoinRoomResult roomId=" + channel + " uid=" + uid + " joinType=" + reJoin + " elapsed=" + time);
        // getNativeEngineHandler throws NullPointerException if the engine has not run init yet.
        // The catch turns that, and any exception thrown by the handler, into a log line, so
        // nothing propagates back to the caller.
        try {
            NativeEngineImpl rtcImpl = mNativeEngineImpl.get();
            if (rtcImpl != null) {
                IStreamNodeEventHandler mEngineEventHandler = rtcImpl.getNativeEngineHandler();
                if (mEngineEventHandler != null) {
                    mEngineEventHandler.onJoinRoomResult(channel,uid,code,reJoin,time);
                }
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    public void onWarning(int warn) {
        try {
            NativeEngineImpl rtcImpl = mNativeEngineImpl.get();
            if (rtcImpl != null) {
                IStreamNodeEventHandler mEngineEventHandler = rtcImpl.getNativeEngineHandler();
                if (mEngineEventHandler != null) {
                    mEngineEventHandler.onWarning(warn);
                }
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    public void onError(int err) {
        try {
            NativeEngineImpl rtcImpl = mNativeEngineImpl.get();
            if (rtcImpl != null) {
                IStreamNodeEventHandler mEngineEventHandler = rtcImpl.getNativeEngineHandler();
                if (mEngineEventHandler != null) {
                    mEngineEventHandler.onError(err);
                }
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    public void onLeaveRoom() {
        try {
            NativeEngineImpl rtcImpl = mNativeEngineImpl.get();
            if (rtcImpl != null) {
                IStreamNodeEventHandler mEngineEventHandler = rtcImpl.getNativeEngineHandler();
                if (mEngineEventHandler != null) {
                    mEngineEventHandler.onLeaveRoom();
                }
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }
    public void onUserJoined(String uid, int elapsed) {
        try {
            NativeEngineImpl rtcImpl = mNativeEngineImpl.get();
            if (rtcImpl != null) {
                IStreamNodeEventHandler mEngineEventHandler = rtcImpl.getNativeEngineHandler();
                if (mEngineEventHandler != null) {
                    mEngineEventHandler.onUserJoined(uid,elapsed);
                }
            }
       }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
       }
    }
    public void onUserLeave(String uid, int reason) {
        try {
            NativeEngineImpl rtcImpl = mNativeEngineImpl.get();
            if (rtcImpl != null) {
                IStreamNodeEventHandler mEngineEventHandler = rtcImpl.getNativeEngineHandler();
                if (mEngineEventHandler != null) {
                    mEngineEventHandler.onUserLeave(uid,reason);
                }
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    public void onUserMessageReceived(String uid, String msg) {
        try {
            NativeEngineImpl rtcImpl = mNativeEngineImpl.get();
            if (rtcImpl != null) {
                IStreamNodeEventHandler mEngineEventHandler = rtcImpl.getNativeEngineHandler();
                if (mEngineEventHandler != null) {
                    mEngineEventHandler.onUserMessageReceived(uid, msg);
                }
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    public void onAudioFrameSendStateChanged(String stream_id, int state) {
        // Not forwarded to the stream node handler
        try {
            NativeEngineImpl rtcImpl = mNativeEngineImpl.get();
            if (rtcImpl != null) {
                rtcImpl.getNativeEngineHandler();
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }
    public void onStreamInfo(String msg) {
        try {
            NativeEngineImpl rtcImpl = mNativeEngineImpl.get();
            if (rtcImpl != null) {
                IStreamNodeEventHandler mEngineEventHandler = rtcImpl.getNativeEngineHandler();
                if (mEngineEventHandler != null) {
                    // Parsed only when a handler exists. msg must be JSON object text and is
                    // wrapped under one key, so {"fps":30} arrives as
                    // {"onLocalStreamStats":{"fps":30}}. Malformed text throws JSONException,
                    // which is logged, and the event is dropped.
                    JSONObject json = new JSONObject(msg);
                    JSONObject json_m = new JSONObject();
                    json_m.put("onLocalStreamStats", json);
                    mEngineEventHandler.onStreamInfo(json_m);
                }
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }
    public void onFirstVideoFrameSend(String uid) {
        try {
            NativeEngineImpl rtcImpl = mNativeEngineImpl.get();
            if (rtcImpl != null) {
                IStreamNodeEventHandler mEngineEventHandler = rtcImpl.getNativeEngineHandler();
                if (mEngineEventHandler != null) {
                    mEngineEventHandler.onFirstVideoFrameSend(uid);
                }
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }
    public void onFirstAudioFrameSend(String uid) {
        try {
            NativeEngineImpl rtcImpl = mNativeEngineImpl.get();
            if (rtcImpl != null) {
                IStreamNodeEventHandler mEngineEventHandler = rtcImpl.getNativeEngineHandler();
                if (mEngineEventHandler != null) {
                    mEngineEventHandler.onFirstAudioFrameSend(uid);
                }
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }

    /**
     * The buffer is handed on as the same object, so its position and limit are whatever the
     * caller set.
     */
    public void onUserBinaryMessageReceived(String uid, ByteBuffer msg) {
        try {
            NativeEngineImpl rtcImpl = mNativeEngineImpl.get();
            if (rtcImpl != null) {
                IStreamNodeEventHandler mEngineEventHandler = rtcImpl.getNativeEngineHandler();
                if (mEngineEventHandler != null) {
                    mEngineEventHandler.onUserBinaryMessageReceived(uid, msg);
                }
            }
        }catch (Exception e) {
            ALogUtil.e(TAG, e.toString());
        }
    }
}
