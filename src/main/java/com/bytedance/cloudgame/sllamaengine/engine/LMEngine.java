/*
 * Declares the engine's public API: a static factory and destroyer around LMEngineImpl, plus
 * abstract calls for room membership, messages, publishing and subscribing, external frame
 * pushing, encoder settings, canvases, capture and volume, most returning an int status.
 * destroyEngine casts its argument to LMEngineImpl, so it only accepts an engine that createEngine
 * returned; anything else throws ClassCastException, and null throws NullPointerException. Results
 * of several calls come back later through the ILMEngineEventHandler given to createEngine rather
 * than through the return value.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import android.content.Context;
import android.util.Log;

/**
 * The engine's public API. LMEngineImpl is the only implementation; createEngine builds it and
 * destroyEngine releases its native handle.
 */
public abstract class LMEngine {
    /**
     * Log tag used only for the createEngine failure line.
     */
    private static final String TAG = "llama";

    /**
     * Returns null when the engine cannot be created: a null context, config or handler, or a
     * native create that gives no handle.
     */
    public static LMEngine createEngine(Context context, LMEngineConfig config,
                                        ILMEngineEventHandler handler, String parameters) {
        // Every Exception from the constructor, including each rejected argument listed above,
        // becomes a logged null, so callers must check the result instead of catching. An Error is
        // not caught and still propagates.
        try {
            return new LMEngineImpl(context, config, handler, parameters);
        } catch (Exception e) {
            Log.e(TAG, "createEngine failed: " + e);
            return null;
        }
    }

    /**
     * After this every call on the engine returns -1.
     */
    public static void destroyEngine(LMEngine engine) {
        ((LMEngineImpl) engine).doDestroy();
    }

    public abstract int setRuntimeParameters(String jsonString);

    public abstract int registerVideoFrameObserver(ILMVideoFrameObserver observer);

    public abstract int registerAudioFrameObserver(ILMAudioFrameObserver observer);

    public abstract int setVideoRenderType(int videoRenderType);

    public abstract int setAudioRenderType(int audioRenderType);

    public abstract int setVideoSourceType(int videoSourceType);

    public abstract int setAudioSourceType(int audioSourceType);

    /**
     * Bad input found by joinRoom's checks is also reported to the handler's onError, with the
     * codes documented there.
     */
    public abstract int joinRoom(LMLocalStreamKey streamKey, LMRoomConfig roomConfig, LMServerConfig serverConfig);

    public abstract int leaveRoom(LMLocalStreamKey streamKey);

    public abstract int sendUserMessage(LMRemoteStreamKey streamKey, String message, int mode);

    public abstract int sendUserBinaryMessage(LMRemoteStreamKey streamKey, byte[] message, int mode);

    /**
     * The next repeatCount pushed video frames carry data.
     */
    public abstract int sendSEIMessage(byte[] data, int repeatCount);

    public abstract int publishStream(int mediaStreamType);

    public abstract int unpublishStream(int mediaStreamType);

    public abstract int subscribeStream(LMRemoteStreamKey streamKey, int mediaStreamType);

    public abstract int unsubscribeStream(LMRemoteStreamKey streamKey, int mediaStreamType);

    public abstract int pauseAllSubscribedStream(String roomId, int pauseResumeControlMediaType);

    public abstract int resumeAllSubscribedStream(String roomId, int pauseResumeControlMediaType);

    public abstract int pushExternalVideoFrame(LMVideoFrame frame);

    public abstract int pushExternalAudioFrame(byte[] audioFrame, long timestamp);

    /**
     * Whether the config was applied is also reported through the handler's
     * onLocalVideoStateChanged.
     */
    public abstract int setVideoEncoderConfig(LMVideoEncoderConfig config);

    /**
     * Whether the config was applied is also reported through the handler's
     * onLocalAudioStateChanged.
     */
    public abstract int setAudioEncoderConfig(LMAudioEncoderConfig config);

    public abstract int setRemoteVideoCanvas(LMRemoteStreamKey streamKey, LMVideoCanvas canvas);

    public abstract int setLocalVideoCanvas(LMVideoCanvas canvas);

    public abstract int setLocalVideoCanvasMirrorMode(int mirrorMode);

    public abstract boolean checkCameraIsExist(int id);

    public abstract int setVideoCaptureConfig(LMVideoCaptureConfig config);

    public abstract int switchCamera(int id);

    public abstract int startVideoCapture();

    public abstract void stopVideoCapture();

    public abstract int setAudioCaptureConfig(LMAudioCaptureConfig config);

    public abstract int startAudioCapture();

    public abstract void stopAudioCapture();

    public abstract int setLocalAudioCaptureVolume(int volume);

    public abstract int getLocalAudioCaptureVolume();

    public abstract int setRemoteAudioPlaybackVolume(int volume);

    public abstract int getRemoteAudioPlaybackVolume();
}
