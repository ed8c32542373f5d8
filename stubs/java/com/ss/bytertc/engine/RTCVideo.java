/*
 * Stand-in for the RTC SDK (an engine that can't be had here): the video engine. It keeps what it is given,
 * logs it, counts the pushed frames and hands each one to the joined rooms, which tell the engine handler when
 * their first video frame went out. Pushes succeed; there are no remote users, so pulled audio is silence.
 */
package com.ss.bytertc.engine;

import android.content.Context;
import android.util.Log;

import com.ss.bytertc.engine.data.AudioFrame;
import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.handler.IRTCVideoEventHandler;
import com.ss.bytertc.engine.mediaio.RTCEncodedVideoFrame;
import com.ss.bytertc.engine.video.IVideoSink;
import com.ss.bytertc.engine.video.VideoFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RTCVideo {
    private static final String TAG = "RTCVideo";
    private static final String SDK_VERSION = "stand-in-1.0";

    final IRTCVideoEventHandler handler;
    final List<RTCRoom> rooms = new ArrayList<>();
    private final String appId;
    private final JSONObject parameters;
    private final Map<String, IVideoSink> remoteVideoSinks = new HashMap<>();
    private IAudioFrameObserver audioFrameObserver;
    private VideoRotation rotation = VideoRotation.ROTATION_0;
    private int minRenderFps;
    private boolean remoteCameraControl;
    private boolean remoteMicControl;

    public List<VideoStreamDescription> encoderConfig = new ArrayList<>();
    public long videoFramesPushed;
    public long encodedFramesPushed;
    public long audioFramesPushed;
    public long seiMessagesSent;
    public VideoFrame lastVideoFrame;
    public RTCEncodedVideoFrame lastEncodedFrame;

    private RTCVideo(String appId, IRTCVideoEventHandler handler, JSONObject parameters) {
        this.appId = appId;
        this.handler = handler;
        this.parameters = parameters == null ? new JSONObject() : parameters;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static RTCVideo createRTCVideo(Context context, String appId, IRTCVideoEventHandler handler,
                                          JSONObject parameters) {
        Log.i(TAG, "createRTCVideo appId=" + appId + " parameters=" + parameters);
        return new RTCVideo(appId, handler, parameters);
    }

    public void destroy() {
        Log.i(TAG, "destroy appId=" + appId + " video=" + videoFramesPushed + " encoded=" + encodedFramesPushed
                + " audio=" + audioFramesPushed);
        for (RTCRoom room : new ArrayList<>(rooms)) {
            room.destroy();
        }
    }

    public RTCRoom createRTCRoom(String roomId) {
        Log.i(TAG, "createRTCRoom " + roomId);
        RTCRoom room = new RTCRoom(this, roomId);
        rooms.add(room);
        return room;
    }

    /** Returns -1 for an empty list, else keeps it and returns 0. */
    public int setVideoEncoderConfig(List<VideoStreamDescription> descriptions) {
        Log.i(TAG, "setVideoEncoderConfig " + descriptions);
        if (descriptions == null || descriptions.isEmpty()) {
            return -1;
        }
        encoderConfig = new ArrayList<>(descriptions);
        return 0;
    }

    public int pushExternalVideoFrame(VideoFrame frame) {
        videoFramesPushed++;
        lastVideoFrame = frame;
        Log.d(TAG, "pushExternalVideoFrame #" + videoFramesPushed + " " + frame);
        frame.release();
        sendToRooms();
        return 0;
    }

    public int pushExternalEncodedVideoFrame(RTCEncodedVideoFrame frame) {
        encodedFramesPushed++;
        lastEncodedFrame = frame;
        Log.d(TAG, "pushExternalEncodedVideoFrame #" + encodedFramesPushed + " " + frame);
        sendToRooms();
        return 0;
    }

    private void sendToRooms() {
        for (RTCRoom room : new ArrayList<>(rooms)) {
            room.onLocalVideoFrame();
        }
    }

    public int pushExternalAudioFrame(AudioFrame frame) {
        audioFramesPushed++;
        Log.d(TAG, "pushExternalAudioFrame #" + audioFramesPushed + " " + frame);
        return 0;
    }

    /** Fills the frame with the remote users' mix: silence, as no remote user sends audio here. */
    public int pullExternalAudioFrame(AudioFrame frame) {
        int bytes = Math.min(frame.buffer.capacity(), frame.samples * frame.channels * 2);
        for (int i = 0; i < bytes; i++) {
            frame.buffer.put(i, (byte) 0);
        }
        Log.d(TAG, "pullExternalAudioFrame " + frame);
        return 0;
    }

    public void registerAudioFrameObserver(IAudioFrameObserver observer) {
        Log.i(TAG, "registerAudioFrameObserver " + observer);
        audioFrameObserver = observer;
    }

    public void setRemoteVideoSink(RemoteStreamKey key, IVideoSink sink) {
        Log.i(TAG, "setRemoteVideoSink " + key + " " + sink);
        remoteVideoSinks.put(key.roomId + "/" + key.userId + "/" + key.getStreamIndex().value(), sink);
    }

    public void setRemoteCameraMicControl(boolean camera, boolean mic) {
        Log.i(TAG, "setRemoteCameraMicControl camera=" + camera + " mic=" + mic);
        remoteCameraControl = camera;
        remoteMicControl = mic;
    }

    public int setVideoRotation(VideoRotation rotation) {
        Log.i(TAG, "setVideoRotation " + rotation);
        this.rotation = rotation;
        return 0;
    }

    public int setMinRenderFps(int fps) {
        Log.i(TAG, "setMinRenderFps " + fps);
        minRenderFps = fps;
        return 0;
    }

    /** Merges the given keys into the engine's parameters. */
    public int setRuntimeParameters(JSONObject runtimeParameters) {
        Log.i(TAG, "setRuntimeParameters " + runtimeParameters);
        try {
            Iterator<String> keys = runtimeParameters.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                parameters.put(key, runtimeParameters.get(key));
            }
        } catch (JSONException e) {
            Log.e(TAG, "setRuntimeParameters " + e);
            return -1;
        }
        return 0;
    }

    public int sendSEIMessage(byte[] message, int repeatCount) {
        seiMessagesSent++;
        Log.i(TAG, "sendSEIMessage " + message.length + " bytes x" + repeatCount);
        return 0;
    }
}
