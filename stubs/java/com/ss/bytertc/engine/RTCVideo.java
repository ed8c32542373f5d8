/*
 * Stand-in for the RTC SDK (an engine that can't be had here): the video engine. It logs what it is given,
 * counts the pushed frames and hands each one to the joined rooms, which tell the engine handler when their
 * first video frame went out. Pushes succeed; there are no remote users, so pulled audio is silence.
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class RTCVideo {
    private static final String TAG = "RTCVideo";
    private static final String SDK_VERSION = "stand-in-1.0";

    final IRTCVideoEventHandler handler;
    /** Pushes come from capture threads while rooms come and go on the host's thread. */
    final List<RTCRoom> rooms = new CopyOnWriteArrayList<>();
    private final String appId;

    public List<VideoStreamDescription> encoderConfig = new ArrayList<>();
    private long videoFramesPushed;
    private long encodedFramesPushed;
    private long audioFramesPushed;
    public VideoFrame lastVideoFrame;
    public RTCEncodedVideoFrame lastEncodedFrame;

    private RTCVideo(String appId, IRTCVideoEventHandler handler) {
        this.appId = appId;
        this.handler = handler;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static RTCVideo createRTCVideo(Context context, String appId, IRTCVideoEventHandler handler,
                                          JSONObject parameters) {
        Log.i(TAG, "createRTCVideo appId=" + appId + " parameters=" + parameters);
        return new RTCVideo(appId, handler);
    }

    public void destroy() {
        Log.i(TAG, "destroy appId=" + appId + " video=" + videoFramesPushed + " encoded=" + encodedFramesPushed
                + " audio=" + audioFramesPushed);
        for (RTCRoom room : rooms) {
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
        for (RTCRoom room : rooms) {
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

    /** No remote user sends audio here, so the observer is never called. */
    public void registerAudioFrameObserver(IAudioFrameObserver observer) {
        Log.i(TAG, "registerAudioFrameObserver " + observer);
    }

    /** No remote user sends video here, so the sink is never called. */
    public void setRemoteVideoSink(RemoteStreamKey key, IVideoSink sink) {
        Log.i(TAG, "setRemoteVideoSink " + key + " " + sink);
    }

    public void setRemoteCameraMicControl(boolean camera, boolean mic) {
        Log.i(TAG, "setRemoteCameraMicControl camera=" + camera + " mic=" + mic);
    }

    public int setVideoRotation(VideoRotation rotation) {
        Log.i(TAG, "setVideoRotation " + rotation);
        return 0;
    }

    public int setMinRenderFps(int fps) {
        Log.i(TAG, "setMinRenderFps " + fps);
        return 0;
    }

    public int setRuntimeParameters(JSONObject runtimeParameters) {
        Log.i(TAG, "setRuntimeParameters " + runtimeParameters);
        return 0;
    }

    public int sendSEIMessage(byte[] message, int repeatCount) {
        Log.i(TAG, "sendSEIMessage " + message.length + " bytes x" + repeatCount);
        return 0;
    }
}
