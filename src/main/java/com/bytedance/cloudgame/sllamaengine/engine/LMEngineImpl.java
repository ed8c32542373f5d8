/*
 * Wraps a native streaming engine behind the LMEngine API. The constructor checks its inputs,
 * fills in a default file directory and asks native code for an engine, then keeps the returned
 * handle. Most forwarding methods follow one pattern: check the handle against -1, check
 * arguments, call the matching native method, and turn a negative native result into a small fixed
 * code. sendSEIMessage only stores a payload, and pushExternalVideoFrame attaches it to later
 * frames. The canvas, capture and volume methods return fixed values without calling native code.
 * doDestroy releases the handle, after which the forwarding methods return -1.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class LMEngineImpl extends LMEngine {
    private Context mContext = null;
    /**
     * Native engine handle, passed as thiz to every instance-level native method. The value -1
     * means no engine, which happens only after doDestroy, and the forwarding methods test for it
     * first. The constructor rejects a 0 from native creation, so a live handle is never 0.
     */
    private long mNativeLlamaEnginePtr = -1;
    /**
     * The constructor guarantees this is non-null. joinRoom sends its error codes through it, and
     * the encoder setters send state changes through it.
     */
    private ILMEngineEventHandler mListener;

    /**
     * A private copy of the latest SEI payload. pushExternalVideoFrame attaches it to outgoing
     * frames.
     */
    private byte[] mSeiData = null;
    /**
     * The number of further video frames that should carry mSeiData. It drops by one for each
     * frame that carries the payload.
     */
    private int mSeiRepeatCount = 0;

    private static final String TAG = "llama";

    /**
     * Throws IllegalArgumentException if context, config or listener is null. It may write
     * config.fileDir, so the caller's config object can change.
     */
    protected LMEngineImpl(Context context,
                           LMEngineConfig config,
                           ILMEngineEventHandler listener,
                           String parameters) throws Exception {

        Log.i(TAG, "+create SLlamaEngineImpl");

        mContext = context;

        if (null == mContext || null == config || null == listener) {
            throw new IllegalArgumentException("input param null, please check");
        }

        mListener = listener;

        // A null or empty fileDir is replaced with the app's external Downloads directory. If that
        // lookup throws, for example because getExternalFilesDir returns null and getAbsolutePath
        // then throws, the directory falls back to an empty string and native creation still goes
        // ahead.
        if (null == config.fileDir || config.fileDir.equals("")) {
            try
            {
                File file = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                config.fileDir = file.getAbsolutePath();
            }
            catch (Exception e)
            {
                config.fileDir = "";
            }
        }

        // Native creation gets the same context, listener and parameters, plus the config with
        // fileDir already resolved. A result of 0 throws, so no instance exists without a live
        // handle.
        long ret = NativeCreateEngine(context, config, listener, parameters);
        if (ret == 0) {
            Log.e(TAG, "create native engine error, native engine is invalid.");
            throw new NullPointerException("create naive engine error");
        }
        mNativeLlamaEnginePtr = ret;

        Log.i(TAG, "-create SLlamaEngineImpl");
    }

    /**
     * A second call finds -1, logs, and returns, so destroying twice does not reach native code
     * twice. The listener is kept.
     */
    public void doDestroy() {
        Log.i(TAG, "+destroy SLlamaEngineImpl.");
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid, no need to destroy now.");
            return;
        }
        NativeDestroyEngine(mNativeLlamaEnginePtr);
        mContext = null;
        mNativeLlamaEnginePtr = -1;

        Log.i(TAG, "-destroy SLlamaEngineImpl.");
    }

    /**
     * Static, so it needs no engine. The static block loads the library when the class is
     * initialised.
     */
    public static String getSDKVersion() {
        return NativeGetSDKVersion();
    }

    /**
     * Return codes: -1 means no engine, -2 means a null JSON string, and -3 means a negative
     * native result. Any non-negative native value is passed through unchanged.
     */
    @Override
    public int setRuntimeParameters(String jsonString) {
        Log.i(TAG, "setRuntimeParameters");
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }

        if (null == jsonString) {
            Log.e(TAG, "jsonString is null");
            return -2;
        }
        int ret = NativeSetRuntimeParameters(mNativeLlamaEnginePtr, jsonString);

        if (ret < 0) {
            Log.e(TAG, "native error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    /**
     * Uses the same -1 / -2 / -3 mapping as setRuntimeParameters, and passes through the native
     * value when it is non-negative.
     */
    @Override
    public int registerVideoFrameObserver(ILMVideoFrameObserver observer) {
        Log.i(TAG, "registerVideoFrameObserver: " + observer);
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }

        if (null == observer) {
            Log.e(TAG, "observer is null");
            return -2;
        }

        int ret = NativeRegisterVideoFrameObserver(mNativeLlamaEnginePtr, observer);
        if (ret < 0) {
            Log.e(TAG, "native error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    @Override
    public int registerAudioFrameObserver(ILMAudioFrameObserver observer) {
        Log.i(TAG, "registerAudioFrameObserver: " + observer);
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }

        if (null == observer) {
            Log.e(TAG, "observer is null");
            return -2;
        }

        int ret = NativeRegisterAudioFrameObserver(mNativeLlamaEnginePtr, observer);
        if (ret < 0) {
            Log.e(TAG, "native_register_audio_frame_observer error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    /**
     * The type value is not checked in Java and goes to native code as given. The other render and
     * source type setters below use the same -1 / -3 mapping.
     */
    @Override
    public int setVideoRenderType(int videoRenderType) {
        Log.i(TAG, "setVideoRenderType: " + videoRenderType);
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        int ret = NativeSetVideoRenderType(mNativeLlamaEnginePtr, videoRenderType);

        if (ret < 0) {
            Log.e(TAG, "native_set_video_render_type error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    @Override
    public int setAudioRenderType(int audioRenderType) {
        Log.i(TAG, "setAudioRenderType: " + audioRenderType);
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        int ret = NativeSetAudioRenderType(mNativeLlamaEnginePtr, audioRenderType);

        if (ret < 0) {
            Log.e(TAG, "native_set_audio_render_type error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    @Override
    public int setVideoSourceType(int videoSourceType) {
        Log.i(TAG, "setVideoSourceType: " + videoSourceType);
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        int ret = NativeSetVideoSourceType(mNativeLlamaEnginePtr, videoSourceType);

        if (ret < 0) {
            Log.e(TAG, "native_set_video_source_type error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    @Override
    public int setAudioSourceType(int audioSourceType) {
        Log.i(TAG, "setAudioSourceType: " + audioSourceType);
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }

        int ret = NativeSetAudioSourceType(mNativeLlamaEnginePtr, audioSourceType);

        if (ret < 0) {
            Log.e(TAG, "native_set_audio_source_type error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    /**
     * streamKey must be non-null, because it is read for logging before any check. roomConfig is
     * passed to native code without a check.
     */
    @Override
    public int joinRoom(LMLocalStreamKey streamKey, LMRoomConfig roomConfig, LMServerConfig serverConfig) {
        Log.i(TAG, "joinRoom: " + streamKey.roomId);
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }

        // A null serverConfig is reported to the listener as -4001 and the method returns -2.
        if (null == serverConfig) {
            Log.e(TAG, "config is null");
            if(mListener != null) {
                mListener.onError(streamKey.roomId, 0, -4001);
            }
            return -2;
        }

        // Both checks are computed first, and the user id check wins. A null userId with a null
        // token reports -4004. A null token alone reports -4005. Both cases return -2.
        boolean conditionLocalUserIdError = (streamKey.userId == null);
        boolean conditionTokenError = (serverConfig.token == null);

        if (conditionLocalUserIdError || conditionTokenError) {
            Log.e(TAG, "some params in config are invalid");
            if (mListener != null) {
                int error_code = -4000;
                if (conditionLocalUserIdError) {
                    error_code = -4004;
                } else if (conditionTokenError) {
                    error_code = -4005;
                }
                mListener.onError(streamKey.roomId, 0, error_code);
            }

            return -2;
        }

        int ret = NativeJoinRoom(mNativeLlamaEnginePtr, streamKey, roomConfig, serverConfig);
        if (ret < 0) {
            Log.e(TAG, "native_join_room error, ret is : " + ret);
            return -3;
        }

        // Success always returns 0, even when native code returns a positive value.
        return 0;
    }

    /**
     * Unlike most methods here, a native failure returns -2.
     */
    @Override
    public int leaveRoom(LMLocalStreamKey streamKey) {
        Log.i(TAG, "leaveRoom: " + streamKey.roomId);
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        int ret = NativeLeaveRoom(mNativeLlamaEnginePtr, streamKey);
        if (ret < 0) {
            Log.e(TAG, "native_LeaveRoom error, ret is : " + ret);
            return -2;
        }
        return ret;
    }

    /**
     * streamKey must be non-null. A null userId or null message returns -2 before native code is
     * called. mode is forwarded without a check.
     */
    @Override
    public int sendUserMessage(LMRemoteStreamKey streamKey, String message, int mode) {
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }

        if (streamKey.userId == null || message == null) {
            Log.e(TAG, "userId or data is null");
            return -2;
        }

        int ret = NativeSendUserMessage(mNativeLlamaEnginePtr, streamKey, message, mode);
        if (ret < 0) {
            Log.e(TAG, "native_sendMessage error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    @Override
    public int sendUserBinaryMessage(LMRemoteStreamKey streamKey, byte[] message, int mode) {
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }

        if (streamKey.userId == null || message == null) {
            Log.e(TAG, "userId or data is null");
            return -2;
        }

        int ret = NativeSendUserBinaryMessage(mNativeLlamaEnginePtr, streamKey, message, mode);
        if (ret < 0) {
            Log.e(TAG, "native_sendBinaryMessage error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    /**
     * Makes no native call. It stores a copy, so later edits to the caller's array have no effect.
     * It replaces any pending payload and count. A repeatCount of 0 or less, or an empty array,
     * means no frame will carry the payload.
     */
    @Override
    public int sendSEIMessage(byte[] data, int repeatCount) {
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }

        if (data == null) {
            Log.e(TAG, "data is null");
            return -2;
        }

        mSeiData = Arrays.copyOf(data, data.length);
        mSeiRepeatCount = repeatCount;
        return 0;
    }

    /**
     * A native failure returns -2 and is not logged. The non-negative native value is passed
     * through. unpublishStream behaves the same way.
     */
    @Override
    public int publishStream(int mediaStreamType) {
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }

        int ret = NativePublishStream(mNativeLlamaEnginePtr, mediaStreamType);
        if (ret < 0) {
            return -2;
        }

        return ret;
    }

    @Override
    public int unpublishStream(int mediaStreamType) {
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }

        int ret = NativeUnpublishStream(mNativeLlamaEnginePtr, mediaStreamType);
        if (ret < 0) {
            return -2;
        }

        return ret;
    }

    /**
     * streamKey and the media type go to native code without a check. unsubscribeStream does the
     * same.
     */
    @Override
    public int subscribeStream(LMRemoteStreamKey streamKey, int mediaStreamType) {
        Log.i(TAG, "subscribeStream, type: " + mediaStreamType);
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }

        int ret = NativeSubscribeStream(mNativeLlamaEnginePtr, streamKey, mediaStreamType);

        if (ret < 0) {
            Log.e(TAG, "native_subcribe_stream error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    @Override
    public int unsubscribeStream(LMRemoteStreamKey streamKey, int mediaStreamType) {
        Log.i(TAG, "unsubscribeStream, type: " + mediaStreamType);
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }

        int ret = NativeUnsubscribeStream(mNativeLlamaEnginePtr, streamKey, mediaStreamType);

        if (ret < 0) {
            Log.e(TAG, "native_unsubscribe_stream error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    /**
     * roomId goes to native code without a check, possibly null. resumeAllSubscribedStream does
     * the same.
     */
    @Override
    public int pauseAllSubscribedStream(String roomId, int pauseResumeControlMediaType) {
        Log.i(TAG, "pauseAllSubscribedStream, type: " + pauseResumeControlMediaType);
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }

        int ret = NativePauseAllSubscribedStream(mNativeLlamaEnginePtr, roomId, pauseResumeControlMediaType);

        if (ret < 0) {
            Log.e(TAG, "native_pause_all_subscribed_stream error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    @Override
    public int resumeAllSubscribedStream(String roomId, int pauseResumeControlMediaType) {
        Log.i(TAG, "resumeAllSubscribedStream, type: " + pauseResumeControlMediaType);
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }

        int ret = NativeResumeAllSubscribedStream(mNativeLlamaEnginePtr, roomId, pauseResumeControlMediaType);

        if (ret < 0) {
            Log.e(TAG, "native_resume_all_subscribe_stream error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    @Override
    public int pushExternalVideoFrame(LMVideoFrame frame) {
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }

        // Attach pending SEI data while repeats remain
        if (mSeiRepeatCount > 0 && mSeiData != null && mSeiData.length > 0) {
            // Each frame gets a new ByteBuffer wrapping the same stored array. For example, after
            // sendSEIMessage(data, 3), the next three pushed frames carry data and the fourth does
            // not. The count drops even if the native push below then fails.
            frame.setExternalDataInfo(ByteBuffer.wrap(mSeiData));
            mSeiRepeatCount--;
        }

        int ret = NativePushExternalVideoFrame(mNativeLlamaEnginePtr, frame);
        if (ret < 0) {
            return -2;
        }
        // Success returns 0, not the native value. pushExternalAudioFrame below does the same.
        return 0;
    }

    @Override
    public int pushExternalAudioFrame(byte[] audioFrame, long timestamp) {
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }

        // Neither the audio buffer nor the timestamp is checked before the native call.
        int ret = NativePushExternalAudioFrame(mNativeLlamaEnginePtr, audioFrame, timestamp);
        if (ret < 0) {
            return -2;
        }
        return 0;
    }

    /**
     * config is not null-checked here. The listener hears the outcome either way. Success sends
     * state 2 with error 0 and returns the native value. Failure sends state 3 with error 6 and
     * returns -2.
     */
    @Override
    public int setVideoEncoderConfig(LMVideoEncoderConfig config) {
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }

        int localVideoStreamState = 2;
        int localVideoStreamError = 0;

        int ret = NativeSetVideoEncoderConfig(mNativeLlamaEnginePtr, config);
        if (ret < 0) {
            Log.e(TAG, "NativeSetVideoEncoderConfig error, ret is : " + ret);
            ret = -2;
            localVideoStreamState = 3;
            localVideoStreamError = 6;
        }

        if (mListener != null) {
            mListener.onLocalVideoStateChanged(localVideoStreamState, localVideoStreamError);
        }

        return ret;
    }

    @Override
    public int setAudioEncoderConfig(LMAudioEncoderConfig config) {
        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }

        // A null config returns -3, and the listener is not called.
        if (null == config) {
            return -3;
        }

        int localAudioStreamState = 2;
        int localAudioStreamError = 0;

        int ret = NativeSetAudioEncoderConfig(mNativeLlamaEnginePtr, config);
        // On failure the listener gets state 3 with error 5 and the method returns -2. On success
        // it gets state 2 with error 0.
        if (ret < 0) {
            Log.e(TAG, "NativeSetAuidoEncoderConfig error, ret is : " + ret);
            ret = -2;
            localAudioStreamState = 3;
            localAudioStreamError = 5;
        }

        if (mListener != null) {
            mListener.onLocalAudioStateChanged(localAudioStreamState, localAudioStreamError);
        }

        return ret;
    }

    /**
     * This method and the canvas, capture and volume methods below make no native call and skip
     * the handle check. They return 0, and checkCameraIsExist returns false.
     */
    @Override
    public int setRemoteVideoCanvas(LMRemoteStreamKey streamKey, LMVideoCanvas canvas) {return 0;}

    @Override
    public int setLocalVideoCanvas(LMVideoCanvas canvas) {return 0;}

    @Override
    public int setLocalVideoCanvasMirrorMode(int mirrorMode) {return 0;}

    @Override
    public boolean checkCameraIsExist(int id) {
        return false;
    }

    @Override
    public int setVideoCaptureConfig(LMVideoCaptureConfig config) {return 0;}

    @Override
    public int switchCamera(int id) {return 0;}

    @Override
    public int startVideoCapture() {return 0;}

    @Override
    public void stopVideoCapture() {}

    @Override
    public int setAudioCaptureConfig(LMAudioCaptureConfig config) {return 0;}

    @Override
    public int startAudioCapture() {return 0;}

    @Override
    public void stopAudioCapture() {}

    @Override
    public int setLocalAudioCaptureVolume(int volume) {return 0;}

    @Override
    public int getLocalAudioCaptureVolume() {return 0;}

    @Override
    public int setRemoteAudioPlaybackVolume(int volume) {return 0;}

    @Override
    public int getRemoteAudioPlaybackVolume() {return 0;}

    /**
     * The static natives need no instance. Creation returns the handle that the instance natives
     * later receive as thiz.
     */
    private static native long NativeCreateEngine(Context context,
                                                  LMEngineConfig config,
                                                  ILMEngineEventHandler listener,
                                                  String parameters);
    private static native void NativeDestroyEngine(long thiz);

    private static native String NativeGetSDKVersion();

    private native int NativeSetRuntimeParameters(long thiz, String jsonString);


    private native int NativeRegisterVideoFrameObserver(long thiz, ILMVideoFrameObserver observer);

    private native int NativeRegisterAudioFrameObserver(long thiz, ILMAudioFrameObserver observer);

    private native int NativeSetVideoRenderType(long thiz, int videoRenderType);

    private native int NativeSetAudioRenderType(long thiz, int audioRenderType);

    private native int NativeSetVideoSourceType(long thiz, int videoSourceType);

    private native int NativeSetAudioSourceType(long thiz, int audioSourceType);

    private native int NativeJoinRoom(long thiz, LMLocalStreamKey streamKey, LMRoomConfig roomConfig, LMServerConfig config);

    private native int NativeLeaveRoom(long thiz, LMLocalStreamKey streamkey);

    private native int NativeSendUserMessage(long thiz, LMRemoteStreamKey streamKey, String message, int mode);

    private native int NativeSendUserBinaryMessage(long thiz, LMRemoteStreamKey streamKey, byte[] message, int mode);

    private native int NativePushExternalAudioFrame(long thiz, byte[] audioFrame, long timestamp);

    private native int NativePushExternalVideoFrame(long thiz, LMVideoFrame video_frame);

    private native int NativeSetVideoEncoderConfig(long thiz, LMVideoEncoderConfig videoEncoderConfig);

    private native int NativeSetAudioEncoderConfig(long thiz, LMAudioEncoderConfig config);

    private native int NativePublishStream(long thiz, int mediaStreamType);

    private native int NativeUnpublishStream(long thiz, int mediaStreamType);

    private native int NativeSubscribeStream(long thiz, LMRemoteStreamKey streamKey, int mediaStreamType);

    private native int NativeUnsubscribeStream(long thiz, LMRemoteStreamKey streamKey, int mediaStreamType);

    private native int NativePauseAllSubscribedStream(long thiz, String roomId, int pauseResumeControlMediaType);

    private native int NativeResumeAllSubscribedStream(long thiz, String roomId, int pauseResumeControlMediaType);

    static {
        // Runs when the class is initialised, so every native method can resolve. If the library
        // cannot be loaded, an UnsatisfiedLinkError is thrown at that point.
        System.loadLibrary("sllamaengine_android");
    }
}
