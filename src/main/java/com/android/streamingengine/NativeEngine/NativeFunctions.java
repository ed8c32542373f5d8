/*
 * Declares the JNI entry points of the native_engine library as static methods, so engine state
 * lives on the native side and is shared by every caller in the process. NativeEngineImpl calls
 * init first, passing its assembled configuration string and its NativeEngineEventHandler, and
 * routes most of its other calls through here.
 */
package com.android.streamingengine.NativeEngine;

import android.content.Context;

import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.CaptureConfigure;
import com.android.streamingengine.StreamManager.RTCAudioEventListener;
import com.android.streamingengine.StreamManager.RTCVideoEventListener;

import java.util.List;

public class NativeFunctions {
    static {
        // Runs once, when the class is first used, so the library is loaded before any native
        // method can be called. If it cannot be loaded, System.loadLibrary throws
        // UnsatisfiedLinkError and the class fails to initialize.
        System.loadLibrary("native_engine");
    }

    /**
     * parameterString is the comma-separated member list built by NativeEngineImpl.init, without
     * enclosing braces.
     */
    public static native int init(Context context, long cuContext, String appId, String deviceId, NativeEngineEventHandler eventHandler,String parameterString);

    public static native int unint();


    public static native int joinRoom(String roomId, String token, String userId, boolean publish);

    public static native int leaveRoom();

    public static native boolean pushVideoFrame(GameVideoFrame gameVideoFrame);

    public static native boolean pushAudioFrame(GameAudioFrame gameAudioFrame);

    public static native long sendMessage(String id, String msg, long timestamp);



    /**
     * Returns int, which NativeEngineImpl widens to long for its sendMessage and sendBinaryMessage
     * results.
     */
    public static native int sendBinaryMessage(String id, byte[] msg);

    public static native int muteLocalVideoStream(boolean muted);

    public static native int muteLocalAudioStream(boolean muted);

    public static native int muteRemoteVideoStream(boolean muted);

    public static native int muteRemoteAudioStream(boolean muted);

    public static native int setVideoEncodeConfigure(List<CaptureConfigure.VideoStreamDescription> VideoConfig);

    public static native int renewToken(String token);

    public static native void setMinRenderFps(final int minimum_rendering_fps);

    public static native void changeRotation(int rotation);

    public static native void publish(boolean enable);

    public static native void setRTCAudioEventListener (RTCAudioEventListener listener, int channel, int sample);

    public static native void setRTCVideoEventListener(RTCVideoEventListener listener);

    public static native void enableAutoSubscribe(boolean enable);

    public static native long callFun(String funName, Object[] param);

    public static native void setBusinessId(String businessId);

    public static native void setRuntimeParameters(String json);
}
