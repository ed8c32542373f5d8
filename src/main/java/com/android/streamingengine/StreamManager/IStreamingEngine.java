/*
 * Contract for a real-time streaming engine. init sets it up with an Android context, app ID,
 * hardware device context, an IStreamNodeEventHandler, a parameter map and a StreamingConfig. Its
 * other operations cover room join and leave, pushing video and audio frames, text and binary
 * messages, and muting local and remote streams. They also cover encoder and runtime settings,
 * token renewal, and audio and video event listeners.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;

import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.HWDeviceContext;
import com.android.streamingengine.CaptureConfigure;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface  IStreamingEngine {

    int  init(Context context, String appId, HWDeviceContext hwDeviceContext,
              IStreamNodeEventHandler eventHandler, Map<String, Object> params, StreamingConfig streamingConfig);
    int unint();

    int joinRoom(String roomId,String token,String userId,boolean autoPublish,boolean autoSubscribe);

    int leaveRoom();

    boolean pushVideoFrame(GameVideoFrame gameVideoFrame);

    boolean pushAudioFrame(GameAudioFrame audioFrame);

    long sendMessage(String uid, String message,long msgId);

    int muteLocalVideoStream(boolean mute);

    int muteLocalAudioStream(boolean mute);

    int muteRemoteVideoStream(boolean mute);

    int muteRemoteAudioStream(boolean mute);

    int  setVideoEncodeConfigure(List<CaptureConfigure.VideoStreamDescription> streamDescriptions );

    int renewToken(String token);

    void setMinRenderFps(int fps);

    void changeRotation(int rotation);
    /**
     * Generic entry point taking a function name and an Object array, so argument types are
     * checked only by the implementation.
     */
    long          callFun(String      funName, Object[] args);
    void publish(boolean publish);
    long       sendBinaryMessage(String uid, byte[] message);
    void       enableAutoSubscribe(boolean enable);

    void setRuntimeParameters(JSONObject runtimeParameter);
    void setRTCAudioEventListener(RTCAudioEventListener rtcAudioEventListener, GameAudioChannel channel, GameAudioSampleRate sampleRate);
    void setRTCVideoEventListener(RTCVideoEventListener rtcVideoEventListener);

    void setSeiInfo(String seiInfo);

}
