/*
 * Drives one RTC engine instance and at most one room on behalf of a stream node. init builds the
 * engine from the node's handler and options, and joinRoom creates a room from that engine and
 * joins it. The other methods push captured frames, send messages, mute, publish and tune encoding
 * through the engine or the room. The engine field is set only by init, so every method that
 * touches it needs init to have run first. Room methods return -1 or 0, or do nothing, while no
 * room exists. sendMessage and setVideoEncodeConfigure read the StreamingConfig kept by init, and
 * audio frames cross between the two frame types through the two static converters at the end.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;
import android.text.TextUtils;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameAudioSink;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.GameVideoSink;
import com.android.streamingengine.Bytedance.HWDeviceContext;
import com.android.streamingengine.CaptureConfigure;
import com.android.streamingengine.GameStreamInfo;
import com.bytedance.datachannelpb.MessageData;
import com.ss.bytertc.engine.RTCRoom;
import com.ss.bytertc.engine.RTCVideo;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.VideoStreamDescription;
import com.ss.bytertc.engine.data.AudioFrame;
import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.type.MediaStreamType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IStreamingEngine over the RTC SDK: one RTCVideo per node, with a RtcEventHandler for the node, and one
 * RTCRoom per joined room whose handler is the RtcEventHandler's room handler. A uid of null sends to the
 * whole room.
 */
public class RtcEngineImpl implements IStreamingEngine {
    private static final String TAG = "RtcEngineImpl";

    /**
     * Null until init succeeds and again after unint; methods that call it directly, such as
     * pushAudioFrame, setMinRenderFps or setSeiInfo, need init first.
     */
    RTCVideo mRtcVideo;
    /**
     * The current room, created by joinRoom from mRtcVideo; it stays non-null after leaveRoom
     * until the next joinRoom or unint destroys it.
     */
    RTCRoom mRtcRoom;
    RtcEventHandler mRtcEventHandler;
    private StreamingConfig mStreamingConfig;
    /**
     * Set by enableAutoSubscribe, possibly before any room exists, and ORed into the autoSubscribe
     * flag of every later joinRoom.
     */
    private boolean mAutoSubscribe = false;

    @Override
    public int init(Context context, String appId, HWDeviceContext hwDeviceContext,
                    IStreamNodeEventHandler eventHandler, Map<String, Object> parameters,
                    StreamingConfig config) {
        ALogUtil.d(TAG, "init appId " + appId);
        // Kept for sendMessage and setVideoEncodeConfigure, which read it without a null check.
        mStreamingConfig = config;
        mRtcEventHandler = new RtcEventHandler(eventHandler);
        // The node's options go to the engine as its parameters; null values are left out.
        JSONObject engineParameters = new JSONObject();
        if (parameters != null) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                try {
                    engineParameters.putOpt(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    ALogUtil.e(TAG, "init parameter " + entry.getKey() + ": " + e);
                }
            }
        }
        // When the engine can't be created, mRtcVideo stays null and -1 is returned, though the
        // event handler has already been replaced.
        mRtcVideo = RTCVideo.createRTCVideo(context, appId, mRtcEventHandler, engineParameters);
        return mRtcVideo == null ? -1 : 0;
    }

    @Override
    public int unint() {
        ALogUtil.d(TAG, "unint");
        // The room is destroyed before the engine that created it; both fields are nulled, so a
        // second unint does nothing and returns 0.
        if (mRtcRoom != null) {
            mRtcRoom.destroy();
            mRtcRoom = null;
        }
        if (mRtcVideo != null) {
            mRtcVideo.destroy();
            mRtcVideo = null;
        }
        return 0;
    }

    @Override
    public int joinRoom(String roomId, String token, String userId, boolean autoPublish, boolean autoSubscribe) {
        ALogUtil.d(TAG, "joinRoom " + roomId + " user " + userId);
        // A room left earlier is dropped, so a rejoin starts from a fresh room.
        if (mRtcRoom != null) {
            mRtcRoom.destroy();
        }
        // The room id reaches the handler before the room handler is registered and the join
        // starts.
        mRtcEventHandler.setRoomid(roomId);
        mRtcRoom = mRtcVideo.createRTCRoom(roomId);
        mRtcRoom.setRTCRoomEventHandler(mRtcEventHandler.getRoomEventHandler());
        // Example: after enableAutoSubscribe(true), joinRoom with autoSubscribe false still joins
        // with auto-subscribe on; only both false turns it off. The engine's join result is
        // returned as is.
        return mRtcRoom.joinRoom(token, new UserInfo(userId), autoPublish, autoSubscribe || mAutoSubscribe);
    }

    @Override
    public int leaveRoom() {
        ALogUtil.d(TAG, "leaveRoom");
        // Leaving keeps the room object, so mute, send and publish calls still reach it until
        // joinRoom or unint destroys it.
        return mRtcRoom == null ? 0 : mRtcRoom.leaveRoom();
    }

    /**
     * Formats 4 and 5 go as encoded frames, every other format as a raw frame; a format GameVideoFrame
     * can't wrap is logged and reported as not pushed.
     */
    @Override
    public boolean pushVideoFrame(GameVideoFrame gameVideoFrame) {
        if (gameVideoFrame.format == GameVideoFrame.PixelFormat.AVC
                || gameVideoFrame.format == GameVideoFrame.PixelFormat.HEVC) {
            // True only when the engine returns 0; this path is outside the try, so an exception
            // from building the encoded frame reaches the caller.
            return mRtcVideo.pushExternalEncodedVideoFrame(gameVideoFrame.getRtcVideoEncodedFrame()) == 0;
        }
        try {
            return mRtcVideo.pushExternalVideoFrame(gameVideoFrame.getRtcVideoFrame()) == 0;
        } catch (IllegalArgumentException e) {
            ALogUtil.e(TAG, "pushVideoFrame format " + gameVideoFrame.format + ": " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean pushAudioFrame(GameAudioFrame audioFrame) {
        // True only for an engine result of 0; the frame is rebuilt as the engine's AudioFrame
        // from its buffer, sample count, rate and channels.
        return mRtcVideo.pushExternalAudioFrame(toAudioFrame(audioFrame)) == 0;
    }

    /**
     * With protobuf support the JSON message goes as MessageData's binary form, as on the native engine.
     */
    @Override
    public long sendMessage(String uid, String message, long msgId) {
        if (mRtcRoom == null) {
            ALogUtil.e(TAG, "sendMessage before joinRoom");
            return 0L;
        }
        // Needs init first, since mStreamingConfig is only set there.
        if (mStreamingConfig.getBizConfig().mIsSupportPb) {
            byte[] byteData = MessageData.fromJson(message);
            // A message that MessageData can't convert yields 0 and nothing is sent.
            if (byteData == null) {
                ALogUtil.e(TAG, "fromJson failed.");
                return 0L;
            }
            return sendBinaryMessage(uid, byteData);
        }
        // Without protobuf, the JSON text goes unchanged, and the engine's send result is
        // returned.
        return uid == null ? mRtcRoom.sendRoomMessage(message) : mRtcRoom.sendUserMessage(uid, message);
    }

    @Override
    public long sendBinaryMessage(String uid, byte[] message) {
        if (mRtcRoom == null) {
            ALogUtil.e(TAG, "sendBinaryMessage before joinRoom");
            return 0L;
        }
        return uid == null ? mRtcRoom.sendRoomBinaryMessage(message) : mRtcRoom.sendUserBinaryMessage(uid, message);
    }

    @Override
    public int muteLocalVideoStream(boolean mute) {
        ALogUtil.d(TAG, "muteLocalVideoStream " + mute);
        // Returns -1 while no room exists; otherwise it returns the room's result for muting or
        // unmuting only the local video.
        return mRtcRoom == null ? -1 : mRtcRoom.muteLocalStream(MediaStreamType.VIDEO, mute);
    }

    @Override
    public int muteLocalAudioStream(boolean mute) {
        ALogUtil.d(TAG, "muteLocalAudioStream " + mute);
        return mRtcRoom == null ? -1 : mRtcRoom.muteLocalStream(MediaStreamType.AUDIO, mute);
    }

    @Override
    public int muteRemoteVideoStream(boolean mute) {
        ALogUtil.d(TAG, "muteRemoteVideoStream " + mute);
        // Applies to the video of every remote user in the room, not to one user.
        return mRtcRoom == null ? -1 : mRtcRoom.muteRemoteStreams(MediaStreamType.VIDEO, mute);
    }

    @Override
    public int muteRemoteAudioStream(boolean mute) {
        ALogUtil.d(TAG, "muteRemoteAudioStream " + mute);
        return mRtcRoom == null ? -1 : mRtcRoom.muteRemoteStreams(MediaStreamType.AUDIO, mute);
    }

    /**
     * The first description gives the target bitrate and fps of the local stats. A simulcast setting (the
     * config's own, else the one in its AB label) replaces the list, sized to the first description's
     * orientation.
     */
    @Override
    public int setVideoEncodeConfigure(List<CaptureConfigure.VideoStreamDescription> streamDescriptions) {
        ALogUtil.d(TAG, "setVideoEncodeConfigure " + streamDescriptions);
        // An empty list is rejected before the handler's target is changed or the engine is
        // touched.
        if (streamDescriptions.isEmpty()) {
            return -1;
        }
        CaptureConfigure.VideoStreamDescription first = streamDescriptions.get(0);
        // Example: a first description of 1280x720 at 30 fps and 4000 max kbps sets the target to
        // 4000 kbps and 30 fps, whatever simulcast later chooses.
        mRtcEventHandler.setTargetInfo(first.maxKbps, first.frameRate);

        String simulcast = mStreamingConfig.mVideoSimulcast;
        if (TextUtils.isEmpty(simulcast) && !TextUtils.isEmpty(mStreamingConfig.mPodAbLabel)) {
            // The config's own simulcast string wins; the AB label is parsed only when that string
            // is empty and a label exists.
            simulcast = PodLabelConfig.parseABLabel(mStreamingConfig.mPodAbLabel).simulcast;
        }
        List<VideoStreamDescription> descriptions = new ArrayList<>();
        if (!TextUtils.isEmpty(simulcast)) {
            try {
                // If parsing throws, descriptions keeps its empty list and the caller's list is
                // used instead.
                descriptions = PodLabelConfig.parseSimulcast(simulcast, first.width, first.height);
            } catch (RuntimeException e) {
                ALogUtil.e(TAG, "bad simulcast " + simulcast + ": " + e);
            }
        }
        // Reached when no simulcast is set, when parsing threw or when it gave no entries; each
        // caller description then maps one to one, keeping both its max and min kbps.
        if (descriptions.isEmpty()) {
            for (CaptureConfigure.VideoStreamDescription des : streamDescriptions) {
                descriptions.add(new VideoStreamDescription(des.width, des.height, des.frameRate, des.maxKbps,
                        des.minKbps));
            }
        }
        return mRtcVideo.setVideoEncoderConfig(descriptions);
    }

    @Override
    public int renewToken(String token) {
        ALogUtil.d(TAG, "renewToken");
        // Returns -1 while no room exists.
        return mRtcRoom == null ? -1 : mRtcRoom.renewToken(token);
    }

    @Override
    public void setMinRenderFps(int fps) {
        ALogUtil.d(TAG, "setMinRenderFps " + fps);
        // Goes straight to the engine, so it needs init but not a room.
        mRtcVideo.setMinRenderFps(fps);
    }

    /** The rotation is a Surface.ROTATION_* index; the engine takes degrees. */
    @Override
    public void changeRotation(int rotation) {
        ALogUtil.d(TAG, "changeRotation " + rotation);
        // Example: Surface.ROTATION_270, index 3, becomes 3 * 90 = 270 degrees.
        mRtcVideo.setVideoRotation(VideoRotation.fromId(rotation * 90));
    }

    /**
     * remoteCameraMicCtl {Boolean camera, Boolean mic}; setupRemoteVideoSink {GameStreamInfo, GameVideoSink,
     * Integer renderMode}; setupAudioSink {GameAudioSink}; pullExternalAudioFrame {GameAudioFrame}, filled in
     * place. Returns the engine's result, 0 for the sinks, -1 for any other name.
     */
    @Override
    public long callFun(String funName, Object[] args) {
        ALogUtil.d(TAG, "callFun " + funName);
        // A null funName throws NullPointerException from the string switch, and wrong argument
        // types or counts throw ClassCastException or ArrayIndexOutOfBoundsException.
        switch (funName) {
            case "remoteCameraMicCtl":
                mRtcVideo.setRemoteCameraMicControl((Boolean) args[0], (Boolean) args[1]);
                return 0;
            case "setupRemoteVideoSink": {
                GameStreamInfo info = (GameStreamInfo) args[0];
                GameVideoSink sink = (GameVideoSink) args[1];
                // Any stream index other than the screen one, including unknown values, selects
                // the main stream.
                RemoteStreamKey key = new RemoteStreamKey(info.roomId, info.userId,
                        info.streamIndex == StreamIndex.SCREEN.value() ? StreamIndex.SCREEN : StreamIndex.MAIN);
                // Each remote frame the engine delivers is wrapped as a GameVideoFrame before the
                // sink receives it.
                mRtcVideo.setRemoteVideoSink(key, frame -> sink.onFrame(GameVideoFrame.getGameVideoFrame(frame)));
                return 0;
            }
            case "setupAudioSink": {
                GameAudioSink sink = (GameAudioSink) args[0];
                // Each engine audio frame is converted by toGameAudioFrame before the sink sees
                // it.
                mRtcVideo.registerAudioFrameObserver(frame -> sink.onAudioFrame(toGameAudioFrame(frame)));
                return 0;
            }
            case "pullExternalAudioFrame": {
                GameAudioFrame gameAudioFrame = (GameAudioFrame) args[0];
                // The engine's pull result goes back to the caller widened to a long.
                return mRtcVideo.pullExternalAudioFrame(toAudioFrame(gameAudioFrame));
            }
            default:
                return -1;
        }
    }

    @Override
    public void publish(boolean publish) {
        ALogUtil.d(TAG, "publish " + publish);
        if (mRtcRoom != null) {
            // Publishes or unpublishes audio and video together; with no room, the call is dropped
            // rather than kept for the join, unlike enableAutoSubscribe.
            mRtcRoom.publishStream(MediaStreamType.BOTH, publish);
        }
    }

    /** Called before joinRoom too, so the choice is kept for the join. */
    @Override
    public void enableAutoSubscribe(boolean enable) {
        ALogUtil.d(TAG, "enableAutoSubscribe " + enable);
        mAutoSubscribe = enable;
        if (mRtcRoom != null) {
            mRtcRoom.setAutoSubscribe(enable);
        }
    }

    @Override
    public void setRuntimeParameters(JSONObject runtimeParameter) {
        mRtcVideo.setRuntimeParameters(runtimeParameter);
    }

    @Override
    public void setRTCAudioEventListener(RTCAudioEventListener rtcAudioEventListener, GameAudioChannel channel,
                                         GameAudioSampleRate sampleRate) {
        // Only logs, but channel and sampleRate must still be non-null, since value() is called on
        // them.
        ALogUtil.d(TAG, "setRTCAudioEventListener not used on this engine, channel:" + channel.value()
                + " sampleRate:" + sampleRate.value());
    }

    @Override
    public void setRTCVideoEventListener(RTCVideoEventListener rtcVideoEventListener) {
        ALogUtil.d(TAG, "setRTCVideoEventListener not used on this engine");
    }

    @Override
    public void setSeiInfo(String seiInfo) {
        // The text goes as UTF-8 bytes, and a null seiInfo throws NullPointerException.
        mRtcVideo.sendSEIMessage(seiInfo.getBytes(StandardCharsets.UTF_8), 1);
    }

    private static AudioFrame toAudioFrame(GameAudioFrame frame) {
        // Used for both pushing and pulling, so pushAudioFrame and pullExternalAudioFrame build
        // the engine frame the same way from the caller's fields.
        return new AudioFrame(frame.buffer, frame.samples, frame.sampleRate, frame.channels);
    }

    private static GameAudioFrame toGameAudioFrame(AudioFrame frame) {
        // Makes a new GameAudioFrame on each call; its buffer field refers to the same buffer
        // object as the engine frame, and the contents aren't copied here.
        GameAudioFrame gameAudioFrame = new GameAudioFrame();
        gameAudioFrame.buffer = frame.buffer;
        gameAudioFrame.samples = frame.samples;
        gameAudioFrame.sampleRate = frame.sampleRate;
        gameAudioFrame.channels = frame.channels;
        return gameAudioFrame;
    }
}
