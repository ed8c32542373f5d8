/*
 * Runs one room's outgoing stream: it owns an IStreamingEngine and, on non-host nodes, an
 * IFrameCapture, moves captured video and audio frames into the engine, and relays engine
 * callbacks to the StreamManager tagged with the room id. The expected order is init, then
 * createStreamingEngine (which joins the room through startPush and sets mEngineReady only at its
 * very end), then frames flowing through onFrameAvailable into pushVideoFrame, and finally
 * destroyStreamingEngine. mEngineLock guards the engine and the last frame across the capture
 * callback thread and the Handler. The Handler also runs the delayed frame-repeat and repaint
 * runnables and the clarity and streaming-parameter requests that clients send as JSON messages.
 * Replies go back to clients through sendToClient, and telemetry goes to the manager as JSON
 * events.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.android.cloudgame.Monitor.MonitorCaptureVideoHelper;
import com.android.cloudgame.Monitor.MonitorEngineHelper;
import com.android.cloudgame.statistics.StreamStatistics;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AppConfigManager;
import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.EncoderSetting;
import com.android.streamingengine.Bytedance.GameAudioSink;
import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.GameVideoSink;
import com.android.streamingengine.Bytedance.HWDeviceContext;
import com.android.streamingengine.Bytedance.SurfaceControl;
import com.android.streamingengine.CaptureConfigure;
import com.android.streamingengine.GameStreamInfo;
import com.bytedance.datachannelpb.MessageData;
import com.bytedance.datachannelpb.command.CommandDelayTest;
import com.ss.bytertc.engine.RTCVideo;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives frames from the capture as IFrameAvailableListener and engine callbacks as
 * IStreamNodeEventHandler; createStreamingEngine passes this object to the engine's init as its
 * event handler.
 */
public class StreamNode implements IFrameAvailableListener, IStreamNodeEventHandler {

    /**
     * Not final because init appends "[roomId]" to it, so log lines from several nodes can be told
     * apart.
     */
    private String TAG ="StreamNode";

    /**
     * Caller-supplied Handler. It runs the delayed refresh and repaint runnables and the posted
     * clarity and streaming-parameter requests, so those requests never run at the same time as
     * each other; destroyStreamingEngine removes the runnables from it.
     */
    private final Handler mHandler;
    /**
     * Serializes engine calls, mLastFrame changes and frame pushes between the capture thread, the
     * Handler and callers; Java monitors are reentrant, so nested uses such as mRefreshRunnable
     * calling onFrameAvailable do not deadlock.
     */
    private final Object mEngineLock = new Object();
    private Context mContext;

    /**
     * Starts from ScreenUtils.getOrientation; changeRotation reconfigures the encoder only when a
     * new value differs from this one.
     */
    private int mRotation;

    /**
     * If no new raw frame arrives within 50 ms, mRefreshRunnable pushes the last frame again, so a
     * still screen is still sent at about 20 frames per second (1000 / 50).
     */
    private static final long UPDATE_SCREEN_PERIOD = 50L;
    /**
     * Delay between repaint requests while encoded frames are arriving, about 29 repaints per
     * second (1000 / 34 ≈ 29.4).
     */
    private static final long REPAINT_SCREEN_PERIOD = 34L;

    private IStreamingEngine mStreamingEngine = null;
    /**
     * Most recent raw (non-texture) frame, which mRefreshRunnable re-sends; updateVideoProfile
     * clears it so that a frame of the old size is not repeated during a reconfiguration, and
     * destroyStreamingEngine clears it as well.
     */
    private GameVideoFrame mLastFrame = null;
    private boolean mIsHost;
    private StreamManager mStreamManager;


    /**
     * Set true only as the last step of createStreamingEngine and false as the first step of
     * destroyStreamingEngine; audio pushes, messages, token renewal and the runnables all check it
     * before touching the engine.
     */
    private volatile boolean mEngineReady = false;
    /**
     * Wall-clock time of the previous SEI generation. It is shared by videoFrameAddSei and
     * generateSei, so each call measures the interval since whichever of the two ran last; 0 means
     * no previous frame.
     */
    private long mLastFrameTime = 0;

    /**
     * While true and mDisablePushBlackFrame is set, ignoreBlackFrame drops frames that the capture
     * reports as black; the first frame that passes clears it. It is re-armed by
     * createStreamingEngine, muteStream(false) and onAppLaunched when not pushing.
     */
    private volatile boolean mIsBlackFrame = true;

    private volatile boolean isUserFramePushed = false;

    /**
     * True between startPush and stopPush, and false while muted; pushVideoFrame drops every frame
     * while it is false.
     */
    private volatile boolean mHasPushStream = false;
    private volatile boolean mPausePushStream = false;  //更新视频配置期间暂停推流

    private boolean isMainRoom = false;


    /**
     * Replaced by the caller's RoomInfo in init; its mClientUserList is kept in step with
     * onUserJoined and onUserLeave and is the broadcast list for sendMessage and sendToClient.
     */
    private RoomInfo mRoomInfo = new RoomInfo();
    private StreamingConfig mStreamingConfig;

    /**
     * Re-armed by startPush; the first frame pushed afterwards on the main room fires
     * onFirstVideoFramePushed and the first-frame reports, then this flag is cleared.
     */
    private volatile boolean mFirstFrame;

    private VideoConfigManager mVideoConfigManager;
    private ClarityManager mClarityManager;
    /**
     * Currently applied clarity id, with -1 meaning none; init, destroyStreamingEngine and the
     * 720-wide fallback in selectClarity set it to -1.
     */
    private int mClarityIndex ;

    /**
     * True when the last selectClarity call got an id of 0 or below; onClarityIndexEvent then uses
     * updateClarity (bitrate-only) instead of selectClarity unless the system property
     * persist.sys.online_list is "1".
     */
    private boolean mUseDefaultClarityList = true;
    /**
     * Sequence number attached to command 5 messages sent by a host node; it starts at 1 and
     * increases by one per recipient.
     */
    private long mTrackSequence = 1;

    private IFrameCapture mFrameCapture ;

    private StreamStatistics mStreamStatistics;


    /**
     * Both fed by client messages (op_type 0, 255, 256); they produce the JSON events that become
     * SEI data on outgoing frames.
     */
    DelayTest mDelayTest = new DelayTest();
    NetTest  mNetTest = new NetTest();

    /**
     * Result codes placed in the command 50 reply built by streamingParameterCommand.
     */
    public final static int RESULT_SUCCESS = 0;
    public final static int RESULT_FAILED = 1;
    public final static int RESULT_PARAMETER_ERROR = 2;


    /**
     * Makes the first-audio-frame report happen once; destroyStreamingEngine does not reset it, so
     * it fires once per node.
     */
    private boolean mFirstAudioFrame = false;
    /**
     * Set by onAppLaunched; the next frame that passes the black-frame check calls
     * onFirstNoBlackFrame and clears it.
     */
    private boolean mAppLaunched = false;

    /**
     * Only builds the clarity and video config managers and records the orientation; no engine or
     * capture exists until init and createStreamingEngine run.
     */
    public StreamNode(Handler handler, StreamManager manager, boolean isHost) {
        mClarityManager = new ClarityManager();
        mVideoConfigManager = new VideoConfigManager();
        mClarityIndex = -1;
        mRotation = ScreenUtils.getOrientation();

        mHandler = handler;
        mStreamManager = manager;
        mIsHost = isHost;
    }

    /**
     * Stores config and room info, starts the frame capture on non-host nodes and applies the
     * initial clarity, then loads the clarity list overrides. Always returns true. The capture
     * must exist before selectClarity, because updateVideoProfile stops, resizes and restarts it.
     */
    public  boolean init(Context context,StreamingConfig streamingConfig, RoomInfo roomInfo,boolean isMainRoom ) {
        MonitorEngineHelper.initStreamEngine(roomInfo.appId,roomInfo.roomId,roomInfo.podUserId);
        MonitorEngineHelper.reportStreamCreateEngine(roomInfo.roomId);
        mContext = context;
        mStreamingConfig = streamingConfig;

        TAG = TAG +"[" +roomInfo.roomId +"]" ;

        mRoomInfo = roomInfo;

        this.isMainRoom = isMainRoom;

        ALogUtil.i(TAG, "init ,setExCaptureType " + mStreamingConfig.mExCaptureType + " ,isbtd2:"+ streamingConfig.mIsBTD2 + " ,max_bitrate:" + streamingConfig.mMaxBitrate + " ,clarity_index:" + mStreamingConfig.mInitClarityId);

        mClarityManager.initList(mContext);
        mClarityManager.reset();
        mClarityIndex = -1;

        // Must precede initAndStartFrameCapture, which asks FrameCaptureFactory to pick and build
        // the capture.
        FrameCaptureFactory.setExCaptureType(mStreamingConfig.mExCaptureType);

        // Host nodes never create a frame capture here, so every mFrameCapture call elsewhere is
        // skipped for them.
        if (!mIsHost) {
            initAndStartFrameCapture(mRoomInfo.roomId);
        }
        mClarityIndex = mStreamingConfig.mInitClarityId;
        // Runs before mMaxBitrate and the clarity list overrides below are set, so this first
        // selection uses the list loaded by initList with no max-bitrate adjustment; the engine
        // does not exist yet, so only the targets and the capture size change.
        selectClarity(mClarityIndex, mStreamingConfig.mInitFps, mStreamingConfig.mInitBitrate);
        mVideoConfigManager.setEncodeInfo(streamingConfig.mMinBitratePer, streamingConfig.mH265BitratePer);

        mClarityManager.mMaxBitrate = streamingConfig.mMaxBitrate;
        if (streamingConfig.mIsBTD2) {
            ALogUtil.i(TAG, "init setClarityInfos Ex");
            mClarityManager.setClarityInfosExBTD2();
        } else if (streamingConfig.mClarityInfoList != null) {
            mClarityManager.setClarityInfos(streamingConfig.mClarityInfoList);
        }
        return true;
    }

    /**
     * Re-joins from scratch: it leaves any current room, applies the current target encode config,
     * re-arms the first-frame callback and joins with manual publishing. The engine must already
     * exist; otherwise it logs an error and returns.
     */
    public void startPush() {
        if (mStreamingEngine == null) {
            ALogUtil.e(TAG, "startPush error engine is null");
            return;
        }

        if (mHasPushStream) {
            // Pushing is marked stopped first; leaveRoom runs only once mEngineReady is set, and
            // during the first call from createStreamingEngine it is not set yet.
            stopPush();
        }

        List<CaptureConfigure.VideoStreamDescription> videoConfig = new ArrayList<>();
        videoConfig.add(mVideoConfigManager.getTargetStreamDsp());

        setVideoEncodeConfigure(videoConfig);
        // Lets pushVideoFrame report the first frame of this new push session.
        mFirstFrame = true;

        reportStartPush();

        ALogUtil.i(TAG, "joinChannel userId = " + mRoomInfo.podUserId + " roomId = " + mRoomInfo.roomId);

        boolean manualPublish = true;
        mStreamingEngine.changeRotation(mRotation);
        MonitorEngineHelper.reportStreamJoinRoom(mRoomInfo.roomId);
        // The last argument tells the engine whether frames come from the surface-texture encoder
        // capture type rather than as raw buffers.
        mStreamingEngine.joinRoom(mRoomInfo.roomId, mRoomInfo.token, mRoomInfo.podUserId, manualPublish, FrameCaptureFactory.getFrameCapturerType() == FrameCaptureFactory.TYPE_SURFACE_TEXTURE_ENCODER);
        mHasPushStream = true;
        reportPodJoinRoom(mRoomInfo.token, FrameCaptureFactory.getFrameCapturerType(), mRotation);
        ALogUtil.i(TAG, "startPush roomId = " + mRoomInfo.roomId + " podUserId = " + mRoomInfo.podUserId + " mRotation = " + mRotation);

    }

    /**
     * Clears mHasPushStream even when the engine is not ready, so frames stop at once; the room is
     * left only when the engine is ready.
     */
    public void stopPush() {
        ALogUtil.i(TAG, "stopPush");

        mHasPushStream = false;
        if (!mEngineReady) return;
        if (mStreamingEngine != null) {
            mStreamingEngine.leaveRoom();
        }
    }

    /**
     * Returns the engine's renewToken result, or 0 when the engine is not ready or absent.
     */
    public int refreshToken(String token) {
        if (!mEngineReady) return 0;
        synchronized (mEngineLock) {
            if (mStreamingEngine != null)
                return mStreamingEngine.renewToken(token);
        }
        return 0;
    }

    public void publish(boolean isPublish) {
        ALogUtil.i(TAG, "publish " + isPublish);
        if (mStreamingEngine != null) {
            mStreamingEngine.publish(isPublish);
        }
    }

    /**
     * Returns 0 without sending when the engine is missing or not ready. A null uid first sends
     * the message to every client in mClientUserList, then also makes the engine call with the
     * null uid and returns that call's result.
     */
    public long sendMessage(String uid, String message, long seq) {
        if (mStreamingEngine == null || mEngineReady == false) {
            ALogUtil.e(TAG, "sendMessage err ");
            return 0L;
        }
        if (uid == null) {
            for (String user : this.mRoomInfo.mClientUserList) {
                ALogUtil.i(TAG, " uid is null , broadcast to " + user);
                this.mStreamingEngine.sendMessage(user, message, seq);
            }
        }

        return this.mStreamingEngine.sendMessage(uid, message, seq);
    }

    public long sendBinaryMessage(String uid, byte[] message) {
        if (mStreamingEngine == null || !mEngineReady) {
            return  0L;
        }

        return this.mStreamingEngine.sendBinaryMessage(uid, message);
    }

    /**
     * Forwarded by name through the engine's generic callFun rather than a typed method; nothing
     * happens before the engine exists.
     */
    public void setupRemoteVideoSink(GameStreamInfo streamInfo, GameVideoSink videoSink, int renderMode) {
        ALogUtil.i(TAG, "setupRemoteVideoSink " + videoSink);
        if (this.mStreamingEngine != null) {
            this.mStreamingEngine.callFun("setupRemoteVideoSink", new Object[]{streamInfo, videoSink, renderMode});
        }

    }

    public void setupAudioSink(GameAudioSink audioSink) {
        ALogUtil.i(this.TAG, "GameAudioSink " + audioSink);
        if (this.mStreamingEngine != null) {
            this.mStreamingEngine.callFun("setupAudioSink", new Object[]{audioSink});
        }

    }

    /**
     * Returns false when not ready or when no engine exists, otherwise the engine's own result.
     * Holds mEngineLock so the push cannot overlap destroyStreamingEngine.
     */
    public boolean pushAudioFrame(GameAudioFrame audioFrame, long pushTime) {
        if (!mEngineReady) {
            return false;
        }

        synchronized (mEngineLock) {
            if (mStreamingEngine != null) {

                if (!mFirstAudioFrame) {
                    mFirstAudioFrame = true;

                    MonitorEngineHelper.reportStreamFirstAudioFrame(mRoomInfo.roomId,mRoomInfo.podUserId);
                    ALogUtil.i(TAG, "push first AudioFrame");
                }
                return mStreamingEngine.pushAudioFrame(audioFrame);
            }
        }
        return false;
    }

    public void setEncoderParameter(EncoderSetting encoderSetting) {
        if (mFrameCapture != null) mFrameCapture.setEncoderParameter(encoderSetting);
    }

    /**
     * Before applying, copies the first description's size, bitrate range and frame rate into the
     * stream statistics. Returns the engine's result, or 0 when no engine exists.
     */
    public int setVideoEncodeConfigure(List<CaptureConfigure.VideoStreamDescription> videoStreamDescriptions) {
        if (mStreamingEngine != null) {

            if(!videoStreamDescriptions.isEmpty() && mStreamStatistics != null){

                mStreamStatistics.setTargetInfo(videoStreamDescriptions.get(0).width,videoStreamDescriptions.get(0).height,videoStreamDescriptions.get(0).maxKbps,videoStreamDescriptions.get(0).minKbps, videoStreamDescriptions.get(0).frameRate);
            }

            return mStreamingEngine.setVideoEncodeConfigure(videoStreamDescriptions);
        }

        ALogUtil.i(TAG, "setVideoEncodeConfigure failed");
        return 0;
    }

    /**
     * Mutes or unmutes local video and audio together and returns false if either engine call
     * returns nonzero. Muting also clears mHasPushStream, so pushVideoFrame drops frames. Unmuting
     * re-arms the black-frame check.
     */
    public boolean muteStream(boolean mute) {
        ALogUtil.i(TAG, "muteStream " + mute);

        if (!mEngineReady) return false;
        if (mStreamingEngine == null) return false;

        mHasPushStream = !mute;
        mIsBlackFrame = !mute;

        boolean ret = true;
        synchronized (mEngineLock) {
            if (mStreamingEngine.muteLocalVideoStream(mute) != 0)
                ret = false;

            if (mStreamingEngine.muteLocalAudioStream(mute) != 0)
                ret = false;
        }

        // For the surface-texture encoder capture type it sends two encoder settings to the
        // capture, first one built from true and then one built from the configured web video
        // codec; for other types it asks SurfaceControl to repaint instead.
        if (getCaptureType() == FrameCaptureFactory.TYPE_SURFACE_TEXTURE_ENCODER) {
            if (mFrameCapture != null) {
                mFrameCapture.setEncoderParameter(new EncoderSetting(true));
                mFrameCapture.setEncoderParameter(new EncoderSetting(mStreamingConfig.mWebVideoCodec));
            }
        } else {
            SurfaceControl.repaintEverything();
        }
        return ret;
    }

    /**
     * True when the engine reports 0 from muteLocalAudioStream; enable = true unmutes.
     */
    public boolean publishAudioStream(boolean enable) {
        ALogUtil.i(TAG, "publishAudioStream " + enable);
        return mStreamingEngine.muteLocalAudioStream(!enable) == 0;
    }

    public void setRTCAudioEventListener(RTCAudioEventListener audioEventListener, GameAudioChannel audioChannel, GameAudioSampleRate audioSampleRate) {
        ALogUtil.i(TAG, "setRTCAudioEventListener " + audioEventListener + " channel:" + audioChannel + " sampleRate:" + audioSampleRate);

        if (mStreamingEngine != null) {
            mStreamingEngine.setRTCAudioEventListener(audioEventListener, audioChannel, audioSampleRate);
        }

    }

    public void setRTCVideoEventListener(RTCVideoEventListener videoEventListener) {
        ALogUtil.i(TAG, "setRTCVideoEventListener " + videoEventListener);
        if (mStreamingEngine != null) {
            mStreamingEngine.setRTCVideoEventListener(videoEventListener);
        }

    }

    /**
     * Works out the initial fps and kbps targets, creates and initialises the engine once, joins
     * the room and then marks the node ready. Returns false only when the engine's init returns a
     * negative value; the engine field is then left null.
     */
    public boolean createStreamingEngine(EngineFactory.EngineType engineType) {
        int maxFps = mStreamingConfig.mInitFps;
        int maxBitrate = mStreamingConfig.mInitBitrate;

        // A clarity id above 0 from init supplies fps, kbps and, for non-host nodes not using
        // TYPE_NVHWCCLIENT_RGBA, the resolution. With mExpectFpsKbps set, the config's fps and
        // kbps are kept instead.
        if (mClarityIndex > 0 && !mStreamingConfig.mIsBTD2) {
            ClarityInfo clarityInfo = mClarityManager.getClarityInfo(mClarityIndex);
            if (clarityInfo != null) {
                if (!mStreamingConfig.mExpectFpsKbps) {
                    mVideoConfigManager.setTargetFps(clarityInfo.fps);
                    mVideoConfigManager.setTargetKbps(clarityInfo.kbps);
                }
                if ( !mIsHost &&FrameCaptureFactory.getFrameCapturerType() != FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA) {
                    mVideoConfigManager.setTargetResolution(clarityInfo.width, clarityInfo.height);
                }
            }
        }
        // The config's initial fps and bitrate become the configured limits, and also become the
        // targets below if no clarity set them. For example, with no clarity and mInitFps 30,
        // target fps 0 becomes 30.
        mVideoConfigManager.setConfigureFpsKbps(maxFps, maxBitrate, false);

        if (mVideoConfigManager.getTargetFps() == 0) {
            mVideoConfigManager.setTargetFps(maxFps);
        }

        if (mVideoConfigManager.getTargetKbps() == 0) {
            mVideoConfigManager.setTargetKbps(maxBitrate);
        }

        synchronized (mEngineLock) {

            ALogUtil.i(TAG, "createRtcEngine  fps:" + maxFps + " kbps:" + maxBitrate + " podid: getVersion = " + RTCVideo.getSDKVersion() + " capture:" + mFrameCapture);

            // The engine is created only once; a second call keeps the existing engine but still
            // redoes the room join and the remote-stream setup below.
            if (mStreamingEngine == null) {

                HWDeviceContext deviceContext = new HWDeviceContext();
                if (mFrameCapture != null) {
                    // The capture fills the device context before the engine is created, so the
                    // engine's init receives the capture's hardware context.
                    mFrameCapture.getHwContext(deviceContext);
                }
                mStreamingEngine = EngineFactory.createStreamingEngine(engineType);

                Map<String,Object> additionalOptions = new HashMap<>();
                additionalOptions.put("min_qp",mStreamingConfig.mMinQP);
                additionalOptions.put("max_qp",mStreamingConfig.mMaxQP);
                additionalOptions.put("playout_min",mStreamingConfig.mPlayoutMinMs);
                additionalOptions.put("playout_max",mStreamingConfig.mPlayoutMaxMs);
                additionalOptions.put("encode_name",mStreamingConfig.mVideoStandard);
                additionalOptions.put("expected_idc",mStreamingConfig.mRtcExpectIDC);
                additionalOptions.put("business_id",mStreamingConfig.mRtcBussiness);
                additionalOptions.put("device_id",mStreamingConfig.mRTCDeviceId);
                additionalOptions.put("ip",mStreamingConfig.mWebTransportEndPointIp);
                additionalOptions.put("port",mStreamingConfig.mWebTransportEndPointPort);
                additionalOptions.put("rtcab_config",mStreamingConfig.mRtcAbLabel);
                additionalOptions.put("session_id",mRoomInfo.roomId);
                ALogUtil.i(TAG, "init parameter  min_qp " + mStreamingConfig.mMinQP + " max_qp " + mStreamingConfig.mMaxQP + " encode_name " + mStreamingConfig.mVideoStandard + " device_id " + mStreamingConfig.mRTCDeviceId + " ip " + mStreamingConfig.mWebTransportEndPointIp + " port " + mStreamingConfig.mWebTransportEndPointPort + " bid " + mStreamingConfig.mRtcBussiness);

                // The additional options map passes QP limits, playout range, codec name, routing
                // ids, endpoint address and the room id as the session id; the meaning of each
                // value is decided by the engine.
                int ret = mStreamingEngine.init(mContext, mRoomInfo.appId, deviceContext, this,additionalOptions,mStreamingConfig);

                if (ret < 0) {
                    ALogUtil.i(TAG, "streamingengine  init error ");
                    mStreamingEngine = null;
                    return false;
                }
                // Announces the starting fps and kbps once, right after a successful creation.
                mStreamManager.onClarityChanged(mRoomInfo.roomId,mVideoConfigManager.getTargetFps(), mVideoConfigManager.getTargetKbps());
            } else {
                ALogUtil.i(TAG, "streamingEngine not is null !!!");
            }

            // 禁止启动时手动推黑帧开关开启后
            if (mStreamingConfig.mDisablePushBlackFrame) {
                // 设置为true时，拦截第一次采集到黑帧(只在创建streamingEngine设置一次)
                mIsBlackFrame = true;
            }

            // isUserFramePushed is reset so that it tracks frames pushed to this engine only.
            isUserFramePushed = false;

            boolean enableRemoteVideo = AppConfigManager.getInstance().mEnableCamera;
            boolean enableRemoteAudio = AppConfigManager.getInstance().mEnableMic;
            // Auto-subscribe is only changed when the app config enables the camera or the mic for
            // the remote side.
            enableRemoteStreams(enableRemoteVideo, enableRemoteAudio);

            // 设置服务端控制本地摄像头与Mic状态
            mStreamingEngine.callFun("remoteCameraMicCtl", new Object[]{enableRemoteVideo, enableRemoteAudio});
            // Joins the room before the remote mute states and minimum render fps are applied.
            startPush();
            mStreamingEngine.muteRemoteVideoStream(!enableRemoteVideo);
            mStreamingEngine.muteRemoteAudioStream(!enableRemoteAudio);
            mStreamingEngine.setMinRenderFps(mStreamingConfig.mTargetMinFps);

            // Set last, so frame, audio and message paths stay closed until the engine is created,
            // joined and configured.
            mEngineReady = true;
            return true;
        }
    }

    /**
     * When either flag is on, non-host nodes turn auto-subscribe on and host nodes turn it off;
     * when both are off nothing is called.
     */
    private void enableRemoteStreams(boolean enableRemoteVideo, boolean enableRemoteAudio) {
        if (enableRemoteVideo || enableRemoteAudio) {
            ALogUtil.i(TAG, "enableRemoteStreams: " + enableRemoteVideo + ", " + enableRemoteAudio);

            if (mStreamingEngine != null) {
                mStreamingEngine.enableAutoSubscribe(!mIsHost);
            }
        }
    }

    /**
     * Marks the node not ready first, so concurrent pushes and runnables stop using the engine
     * before it is torn down under the lock. The client list, clarity state, statistics, capture
     * and pending runnables are then cleared so that createStreamingEngine can run again.
     */
    public void destroyStreamingEngine() {
        mEngineReady = false;

        ALogUtil.i(TAG, "destroyStreamingEngine start");
        synchronized (mEngineLock) {
            ALogUtil.i(TAG, "destroyRtcEngine: mStreamingEngine=" + mStreamingEngine);
            // 取消服务端控制本地摄像头与Mic状态
            // With no engine (its init failed), the capture and callbacks below are still released.
            if (mStreamingEngine != null) {
                reportDestroy();
                mStreamingEngine.callFun("remoteCameraMicCtl", new Object[]{false, false});
                mStreamingEngine.unint();
                mStreamingEngine = null;
            }
        }

        // Forgets all clients, so sendToClient sends nothing until new onUserJoined callbacks
        // arrive.
        mRoomInfo.mClientUserList.clear();
        mVideoConfigManager.reset();
        mClarityManager.reset();
        mClarityIndex = -1;

        if(mStreamStatistics != null){
            mStreamStatistics.clear();
            mStreamStatistics = null;
        }

        if (mFrameCapture != null) {
            mFrameCapture.stop();
            // The TYPE_NVHWCCLIENT_RGBA capture is only stopped here, not released, before the
            // factory drops it for this room.
            if(getCaptureType() != FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA) {
                mFrameCapture.release();
            }
            FrameCaptureFactory.releaseFrameCapture(mRoomInfo.roomId);
            mFrameCapture = null;
        }

        if (mHandler != null) {

            // Handler.hasCallbacks exists only from API 29 (Q); older versions rely on a single
            // removeCallbacks, which removes every pending post of that runnable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                while (mHandler.hasCallbacks(mRefreshRunnable)) {
                    mHandler.removeCallbacks(mRefreshRunnable);
                }

                while (mHandler.hasCallbacks(mRepaintRunnable)) {
                    mHandler.removeCallbacks(mRepaintRunnable);
                }
            } else {
                mHandler.removeCallbacks(mRefreshRunnable);
                mHandler.removeCallbacks(mRepaintRunnable);
            }
        }
        mLastFrame = null;
        ALogUtil.i(TAG, "destroyStreamingEngine end");
    }

    /**
     * Returns -1 without an engine; otherwise casts the engine's callFun result to int.
     */
    public int pullExternalAudioFrame(GameAudioFrame audioFrame) {
        if (mStreamingEngine != null) {
            return (int) mStreamingEngine.callFun("pullExternalAudioFrame", new Object[]{audioFrame});
        }

        return -1;
    }

    /**
     * Can be null before createStreamingEngine, after a failed init and after
     * destroyStreamingEngine.
     */
    public IStreamingEngine getStreamEngine() {
        return mStreamingEngine;
    }

    /**
     * On an actual change it updates the video orientation, re-applies the encode config, resizes
     * the capture and re-applies its oversize and crop settings. The new rotation is always stored
     * and passed to the engine, even when it equals the old one.
     */
    public void changeRotation(int rotation) {
        ALogUtil.i(TAG, "changeRotation " + rotation);
        if (rotation != mRotation) {
            mVideoConfigManager.setVideoOrientation(rotation);

            List<CaptureConfigure.VideoStreamDescription> videoConfig = new ArrayList<>();
            videoConfig.add(mVideoConfigManager.getTargetStreamDsp());
            synchronized (mEngineLock) {
                setVideoEncodeConfigure(videoConfig);
            }
            ALogUtil.i(TAG, "changeRotation captureType:" + getCaptureType());
            if (mFrameCapture != null) {
                if (getCaptureType() != FrameCaptureFactory.TYPE_SURFACE_TEXTURE_ENCODER) {
                    // Other capture types take the target width and height, while the
                    // surface-texture encoder takes the size from the full target stream
                    // description.
                    mFrameCapture.updateResolution(mVideoConfigManager.getTargetWidth(), mVideoConfigManager.getTargetHeight());
                } else {
                    CaptureConfigure.VideoStreamDescription des = mVideoConfigManager.getTargetStreamDsp();
                    mFrameCapture.updateResolution(des.width, des.height);
                    ALogUtil.i(TAG, "changeRotation updateResolution width:" + des.width + " height:" + des.height);
                }
                // Zero width and height are passed, together with the current crop flag (1 or 0)
                // and the orientation lock.
                mFrameCapture.changeOversize(0, 0, mVideoConfigManager.getCrop() ? 1 : 0, mVideoConfigManager.getLockOrientation());
            }
        }
        mRotation = rotation;

        if (mStreamingEngine != null) {
            mStreamingEngine.changeRotation(mRotation);
        }
    }


    /**
     * Chooses the capture type, creates and wires the capture and its statistics, then starts it.
     * Later overrides win: a multiplayer manager forces TYPE_GAME_SURFACE, and a media provider of
     * "llama" forces TYPE_SURFACE_TEXTURE over everything else.
     */
    private void initAndStartFrameCapture(String room) {
        int target = FrameCaptureFactory.TYPE_SURFACE_TEXTURE_TO_YUV;
        if (mStreamingConfig.mIsNvCard) {
            target = FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA;
        }
        // The factory may change the type picked so far, based on mBoardCard2Gen.
        target = FrameCaptureFactory.selectCaptureType(target, mStreamingConfig.mBoardCard2Gen);

        if (this.mStreamManager.isMultiPlayerMode()) {
            target = FrameCaptureFactory.TYPE_GAME_SURFACE;
        }

        if (Objects.equals(mStreamingConfig.mMediaProvider, "llama")) {
            target = FrameCaptureFactory.TYPE_SURFACE_TEXTURE;
        }

        ALogUtil.i(TAG, "initAndStartFrameCapture  target " + target + " room:" + room);
        mFrameCapture = FrameCaptureFactory.getFrameCapture(target, room, this);

        MonitorCaptureVideoHelper.getInstance().setCaptureReportInterval(mStreamingConfig.mCaptureReportInterval);

        // The statistics are created even if the factory returned no capture; they are only
        // attached to a capture that exists.
        mStreamStatistics = MonitorCaptureVideoHelper.getInstance().createStreamStatistics(room,target);
        if (mFrameCapture != null) mFrameCapture.setStreamStatistics(mStreamStatistics);
        // getCaptureType and many branches in this class read this type back from
        // FrameCaptureFactory rather than from the capture object.
        FrameCaptureFactory.setFrameCaptureType(target);

        if (mFrameCapture != null) {
            // The capture is told to report frames to this node through onFrameAvailable.
            mFrameCapture.init(mContext, this);
            mFrameCapture.enableRotation(FrameCaptureFactory.IsEnableRotation());
            mFrameCapture.enableSharpen(mStreamingConfig.mEnableSharpen, mStreamingConfig.mSharpnessJsonStr);
            mFrameCapture.start();
        }

    }

    public void fixedRotation(boolean isFixed) {
        if (mFrameCapture != null)
            mFrameCapture.fixedRotation(isFixed);
    }

    public void enableRotation(boolean enable) {
        if (mFrameCapture != null)
            mFrameCapture.enableRotation(enable);
    }

    /**
     * The surface-texture encoder ignores the given size and uses the target stream description's
     * size instead.
     */
    public void updateResolution(int width, int height) {
        if (mFrameCapture != null) {
            CaptureConfigure.VideoStreamDescription des = mVideoConfigManager.getTargetStreamDsp();
            if (getCaptureType() != FrameCaptureFactory.TYPE_SURFACE_TEXTURE_ENCODER) {
                mFrameCapture.updateResolution(width, height);
            } else {
                mFrameCapture.updateResolution(des.width, des.height);
            }
        }
    }

    /**
     * Records the oversize and crop mode, passes them to the capture, then re-applies the
     * resulting encode description to the engine if it exists.
     */
    public void changeOversize(int w, int h) {
        ALogUtil.i(TAG, "changeOversize " + w + "x" + h + " crop:" + mStreamingConfig.mCropMode);
        mVideoConfigManager.setVideoCropInfo(w, h, mStreamingConfig.mCropMode);

        if (mFrameCapture != null) {
            mFrameCapture.changeOversize(w, h, mVideoConfigManager.getCrop() ? 1 : 0, mVideoConfigManager.getLockOrientation());
        }

        synchronized (mEngineLock) {
            if (mStreamingEngine != null) {
                List<CaptureConfigure.VideoStreamDescription> videoConfig = new ArrayList<>();
                videoConfig.add(mVideoConfigManager.getTargetStreamDsp());

                setVideoEncodeConfigure(videoConfig);
            }
        }
    }

    /**
     * Pushes one frame under mEngineLock. It drops the frame when there is no engine, no frame, no
     * push session or a paused reconfiguration. It fires the first-frame notifications once per
     * push session on the main room and counts pushed and lost frames. Exceptions from the engine
     * are swallowed so that the capture thread continues.
     */
    private void pushVideoFrame(GameVideoFrame videoFrame) {
        synchronized (mEngineLock) {
            if (mStreamingEngine == null || videoFrame == null || !mHasPushStream || mPausePushStream) return;
            // SEI is attached even when the engine is not ready yet, and in that case the frame is
            // then not pushed.
            videoFrameAddSei(videoFrame);
            try {
                if (mEngineReady) {
                    if (mFirstFrame && isMainRoom) {
                        mFirstFrame = false;
                        mStreamManager.onFirstVideoFramePushed(this.mRoomInfo.roomId);
                        reportPodFirstFramePushed();
                        MonitorEngineHelper.reportStreamFirstVideoFrame(mRoomInfo.roomId,mRoomInfo.podUserId);
                    }

                    final boolean pushVideoRet = mStreamingEngine.pushVideoFrame(videoFrame);

                    // isUserFramePushed only changes from false to true here and is reset by
                    // createStreamingEngine.
                    if (pushVideoRet) {
                        if (isUserFramePushed == false) {
                            isUserFramePushed = true;
                        }

                        if(mStreamStatistics != null){
                            // Statistics count stride times height, not width times height.
                            mStreamStatistics.onPushFrame( videoFrame.stride, videoFrame.height);
                        }

                    } else {
                        reportLostVideoFrame();
                        ALogUtil.e(TAG, "lost a frame......");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the type recorded in FrameCaptureFactory by initAndStartFrameCapture.
     */
    public int getCaptureType() {
        return FrameCaptureFactory.getFrameCapturerType();
    }

    public boolean isHasPushStream() {
        return mHasPushStream;
    }

    /**
     * Returns true only while the black-frame gate is armed, the business config is not
     * pre-launcher, and the capture judges the frame black. Any frame that is checked and not
     * dropped, or any frame in pre-launcher mode, disarms the gate, so only the leading black
     * frames are suppressed.
     */
    private boolean ignoreBlackFrame(GameVideoFrame videoFrame) {
        if (mStreamingConfig != null) {
            if (mStreamingConfig.mDisablePushBlackFrame && mIsBlackFrame) {
                if (!mStreamingConfig.getBizConfig().mPreLauncher && mFrameCapture.isBlackFrame(videoFrame)) {
                    ALogUtil.d(TAG, "ignore black frame ......");
                    return true;
                }
                mIsBlackFrame = false;
            }
        }
        return false;
    }

    public RoomInfo getRoomInfo(){
        return mRoomInfo;
    }

    /**
     * Reads extra_data.check_id from a touch event and queues it in the delay test; a missing or
     * null field is ignored, and parse errors are printed and dropped.
     */
    private void onTouchEvent(String jsonStrEventData) {
        try {
            JSONObject eventData = new JSONObject(jsonStrEventData);
            if(eventData.has("extra_data") && !eventData.isNull("extra_data")) {
                JSONObject extraData = eventData.getJSONObject("extra_data");
                if (extraData.has("check_id") && !extraData.isNull("check_id")) {
                    int checkId = extraData.getInt("check_id");
                    mDelayTest.offer(checkId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches test data as SEI to the frame's extentData, except for the SURFACE_TEXTURE and
     * SURFACE_TEXTURE_TO_YUV capture types, whose frames are left untouched. The net-test event
     * takes priority; otherwise a delay-test event, if any, is attached either as protobuf bytes
     * or as JSON text.
     */
    public void videoFrameAddSei(GameVideoFrame videoFrame) {
        if (getCaptureType() != FrameCaptureFactory.TYPE_SURFACE_TEXTURE && getCaptureType() != FrameCaptureFactory.TYPE_SURFACE_TEXTURE_TO_YUV) {

            long lastFrameInterval = 0;
            // Elapsed milliseconds since the previous SEI generation; for example, frames 33 ms
            // apart give 33. The very first frame gives 0.
            if (this.mLastFrameTime != 0L) {
                lastFrameInterval = System.currentTimeMillis() - this.mLastFrameTime;
            }
            this.mLastFrameTime = System.currentTimeMillis();
            // Cleared first, so a frame without a pending event carries no stale SEI.
            videoFrame.extentData = null;

            boolean isNetTestSei = mNetTest.getNetTestSEI();
            try {
                if (isNetTestSei) {
                    JSONObject event = mNetTest.generateNetTestEvent(videoFrame.captureElapse, videoFrame.convertElapse);
                    videoFrame.extentData = ByteBuffer.wrap(event.toString().getBytes());

                } else {
                    JSONObject event = mDelayTest.generateDelayTestEvent(lastFrameInterval);
                    if (event != null) {

                        // Protobuf wrapping is used only when the business supports it, the config
                        // is not mIsBybox, and either mIsFusion is set or the client SDK version
                        // passes isSupportSeiPB; a null wrap result leaves no SEI.
                        if (this.mStreamingConfig.getBizConfig().mIsSupportPb && !mStreamingConfig.mIsBybox &&
                                (mStreamingConfig.mIsFusion || isSupportSeiPB())) {
                            byte[] sei = CommandDelayTest.wrapData(event);

                            if (sei != null) {
                                videoFrame.extentData = ByteBuffer.wrap(sei);
                            }

                        } else {
                            // String.getBytes() without an argument uses the platform default
                            // charset.
                            videoFrame.extentData = ByteBuffer.wrap(event.toString().getBytes());
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same choice as videoFrameAddSei but without a frame: it returns the SEI bytes or null and
     * passes zero capture and convert times to the net test. It updates the shared mLastFrameTime,
     * which shortens the interval the other method measures next.
     */
    public ByteBuffer generateSei() {
        long lastFrameInterval = 0;
        if (this.mLastFrameTime != 0L) {
            lastFrameInterval = System.currentTimeMillis() - this.mLastFrameTime;
        }
        this.mLastFrameTime = System.currentTimeMillis();
        ByteBuffer extentData = null;

        boolean isNetTestSei = mNetTest.getNetTestSEI();
        try {
            if (isNetTestSei) {
                JSONObject event = mNetTest.generateNetTestEvent(0, 0);
                extentData = ByteBuffer.wrap(event.toString().getBytes());
            } else {
                JSONObject event = mDelayTest.generateDelayTestEvent(lastFrameInterval);
                if (event != null) {
                    if (this.mStreamingConfig.getBizConfig().mIsSupportPb && !mStreamingConfig.mIsBybox &&
                            (mStreamingConfig.mIsFusion || isSupportSeiPB())) {
                        byte[] sei = CommandDelayTest.wrapData(event);
                        if (sei != null) {
                            extentData = ByteBuffer.wrap(sei);
                        }
                    } else {
                        extentData = ByteBuffer.wrap(event.toString().getBytes());
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return extentData;
    }

    /**
     * Routes a captured frame by pixel format, then always calls pushVideoFrame unless a black
     * frame was dropped. Raw formats are black-checked and kept for repetition; encoded formats
     * schedule repaints; TEXTURE_OES is black-checked only. The first frame that passes after
     * onAppLaunched notifies the manager.
     */
    @Override
    public void onFrameAvailable(GameVideoFrame frame) {

        if (frame != null) {
            switch (frame.format) {
                case GameVideoFrame.PixelFormat.RGBA:
                case GameVideoFrame.PixelFormat.I420:
                case GameVideoFrame.PixelFormat.NV12:
                case GameVideoFrame.PixelFormat.NV21:
                    // Raw frames with a CPU buffer or a nonzero cuArray handle are black-checked;
                    // a frame with neither skips the check and is pushed.
                    if (frame.buffer != null) {
                        if (ignoreBlackFrame(frame)) {
                            ALogUtil.d(TAG, "onFrameAvailable ignore black frame");
                            return;
                        }
                    } else if (frame.cuArray != 0) {
                        if (ignoreBlackFrame(frame)) {
                            ALogUtil.d(TAG, "onFrameAvailable nv hw ignore black frame");
                            return;
                        }
                    }

                    if (mAppLaunched) {
                        mStreamManager.onFirstNoBlackFrame(mRoomInfo.roomId);
                        mAppLaunched = false;
                    }

                    // Restarting the 50 ms timer on every frame means mRefreshRunnable fires only
                    // after 50 ms without new frames; mRefreshRunnable itself calls back here,
                    // which keeps the repetition going.
                    mLastFrame = frame;
                    mHandler.removeCallbacks(mRefreshRunnable);
                    mHandler.postDelayed(mRefreshRunnable, UPDATE_SCREEN_PERIOD);

                    // Runs for every raw frame, including hardware frames whose buffer is null.
                    DumpYUVBeforePush.getInstance().dumpByteBuffer(frame.buffer, frame.stride, frame.height, true);
                    break;
                case GameVideoFrame.PixelFormat.AVC:
                case GameVideoFrame.PixelFormat.HEVC:
                    // Each encoded frame restarts the 34 ms repaint timer; mRepaintRunnable then
                    // reposts itself.
                    mHandler.removeCallbacks(mRepaintRunnable);
                    mHandler.postDelayed(mRepaintRunnable, REPAINT_SCREEN_PERIOD);
                    break;
                case GameVideoFrame.PixelFormat.TEXTURE_OES:
                    // 拦截第一个黑帧
                    if (ignoreBlackFrame(frame)) {
                        return;
                    }
                    if (mAppLaunched) {
                        mStreamManager.onFirstNoBlackFrame(mRoomInfo.roomId);
                        mAppLaunched = false;
                    }
                    break;
                default :
                    break;

            }

        }
        // A null frame also reaches here, and pushVideoFrame returns on it.
        pushVideoFrame(frame);

    }

    /**
     * Capture-reported size, bitrate and fps become the new targets, and they are applied to the
     * encoder only when an engine exists.
     */
    @Override
    public void onStreamConfig(int width, int height, int fps, int bitrate) {
        ALogUtil.i(TAG, "onStreamConfig " + width + "x" + height + " fps:" + fps + " bitrate:" + bitrate);
        mVideoConfigManager.setTargetResolution(width, height);
        mVideoConfigManager.setTargetKbps(bitrate);
        mVideoConfigManager.setTargetFps(fps);

        if (mStreamingEngine != null) {
            List<CaptureConfigure.VideoStreamDescription> videoConfig = new ArrayList<>();
            videoConfig.add(mVideoConfigManager.getTargetStreamDsp());

            setVideoEncodeConfigure(videoConfig);
        }
    }

    /**
     * Unlike pushAudioFrame, this skips the ready check, the lock and the first-frame report.
     */
    public boolean pushExternalAudioFrame(GameAudioFrame audioFrame, long pushTime) {
        if (mStreamingEngine != null) {
            return mStreamingEngine.pushAudioFrame(audioFrame);
        }

        return false;
    }

    public boolean isMainRoom() {
        return isMainRoom;
    }


    /**
     * A result of 0 is reported as joined with the elapsed time, and any other value as a failure
     * code; the manager is told in both cases.
     */
    @Override
    public void onJoinRoomResult(String roomId, String uid, int result, int rejoinReason, int elapsed) {
        if (result == 0) {
            MonitorEngineHelper.reportStreamPodJoined(roomId,elapsed);
        }else{
            MonitorEngineHelper.reportStreamPodJoinFailed(roomId,result);
        }
        this.mStreamManager.onJoinRoomResult(roomId, uid, result, rejoinReason, elapsed);

    }

    @Override
    public void onWarning(int warn) {
        this.mStreamManager.onWarning(this.mRoomInfo.roomId, warn);
    }

    @Override
    public void onError(int error) {
        MonitorEngineHelper.reportStreamEngineError(mRoomInfo.roomId,error);
        this.mStreamManager.onError(this.mRoomInfo.roomId, error);
    }

    @Override
    public void onLeaveRoom() {
        this.mStreamManager.onLeaveRoom(this.mRoomInfo.roomId);
    }

    @Override
    public void onUserJoined(String uid, int elapsed) {
        // Duplicate joins are not added twice, so broadcasts reach each client once.
        if (!this.mRoomInfo.mClientUserList.contains(uid)) {
            this.mRoomInfo.mClientUserList.add(uid);
        }
        MonitorEngineHelper.reportStreamClientUserJoined(mRoomInfo.roomId,uid);
        this.mStreamManager.onUserJoined(this.mRoomInfo.roomId, uid, elapsed);
    }

    @Override
    public void onUserLeave(String uid, int reason) {
        // List.remove removes only the first match, which is enough because onUserJoined keeps ids
        // unique.
        this.mRoomInfo.mClientUserList.remove(uid);
        this.mStreamManager.onUserLeave(this.mRoomInfo.roomId, uid, reason);
    }

    /**
     * Dispatches a client's JSON message by op_type. 257, 20, 50, 255 and 256 are handled here
     * only. Every other type, including 0, 1, 3 and 11 after their side effects, is forwarded
     * unchanged to the manager. Text that is not JSON, or has no integer op_type, throws and is
     * dropped without being forwarded.
     */
    @Override
    public void onUserMessageReceived(String uid, String message) {
        // This exact text is dropped before JSON parsing.
        if ("__web__rtc__rtt__".equals(message)) return;
        try {
            JSONObject root = new JSONObject(message);
            int eventType = root.getInt("op_type");

            if (eventType == 0) {
                onTouchEvent(message);
            }

            if (eventType == 11) {
                MonitorEngineHelper.reportStreamClientStartUP(mRoomInfo.roomId,uid);
            }

            // Types 0, 1 and 3 are counted as input messages in the capture statistics.
            if( (eventType == 0 || eventType == 1 || eventType == 3) && mStreamStatistics != null){
                mStreamStatistics.onInputMessage();
            }

            switch (eventType) {
                case 257:  // EVENT_TYPE_HOSTEVENTINFO
                    ALogUtil.i(TAG, "EVENT_TYPE_HOSTEVENTINFO");
                    // Only the event names first_frame_pushed and OnLocalStreamStats are acted on;
                    // other names and missing fields are ignored.
                    if(!root.isNull("event")) {
                        JSONObject event = root.getJSONObject("event");
                        if(!event.isNull("event_name")) {
                            String eventName = event.getString("event_name");
                            if ("first_frame_pushed".equals(eventName)) {
                                this.mStreamManager.onFirstVideoFramePushed(this.mRoomInfo.roomId);
                            } else if ("OnLocalStreamStats".equals(eventName)) {
                                if(!event.isNull("event_data")) {
                                    JSONObject eventData = event.getJSONObject("event_data");
                                    this.onStreamInfo(eventData);
                                }
                            }
                        }
                    }

                    break;
                case 20:  // EVENT_TYPE_CLARITY_INDEX
                    ALogUtil.e(TAG, "received EVENT_TYPE_CLARITY_INDEX");
                    // Handled later on the Handler thread, not on the thread of this callback.
                    this.onClarityIndexEvent(root);
                    break;
                case 50: // EVENT_TYPE_STREAMING_PARAMETER
                    ALogUtil.i(TAG, "EVENT_TYPE_STREAMING_PARAMETER");
                    this.onStreamingParameterEvent(root);
                    break;
                case 255:
                    // getString throws if event_data is missing; the exception is caught below and
                    // the message is dropped.
                    this.mDelayTest.offer(root.getString("event_data"));
                    break;
                case 256:
                    this.mNetTest.offer(root.getString("event_data"));
                    break;
                default:
                    // Returns rather than breaks, so the catch-all below is not involved once
                    // forwarding succeeds.
                    this.mStreamManager.onUserMessageReceived(this.mRoomInfo.roomId, uid, message);
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAudioFrameSendStateChanged(String uid, GameFirstFrameSendState state) {

    }

    /**
     * Extracts the codec type, RTT (-1 if absent), video loss rate and PSNR flag from
     * onLocalStreamStats.videoStats and passes them to the capture monitor. When setVideoCodecType
     * returns true during a push session, the encode config is re-applied. The original JSON
     * always reaches the manager, including null input and parse failures.
     */
    @Override
    public void onStreamInfo(JSONObject streamInfo) {
        int codecType = 0;
        if( null != streamInfo && !streamInfo.isNull("onLocalStreamStats")) {
            try {
                JSONObject onLocalStreamStats = streamInfo.getJSONObject("onLocalStreamStats");
                if(onLocalStreamStats != null) {
                    JSONObject videostats = onLocalStreamStats.getJSONObject("videoStats");
                    codecType = videostats.getInt("codecType");

                    boolean isPsnrOn = videostats.optBoolean("isPSNROn", false);
                    int rtt = videostats.optInt("rtt", -1);
                    double videoLossrate = videostats.optDouble("videoLossRate", 0);
                    MonitorCaptureVideoHelper.getInstance().updateStreamInfo( rtt , videoLossrate, isPsnrOn);
                }

                if (mVideoConfigManager.setVideoCodecType(codecType)) {
                    if (this.isHasPushStream()) {
                        List<CaptureConfigure.VideoStreamDescription> videoConfig = new ArrayList<>();
                        videoConfig.add(mVideoConfigManager.getTargetStreamDsp());
                        setVideoEncodeConfigure(videoConfig);
                        ALogUtil.d(TAG, "code type " + codecType + "");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mStreamManager.onStreamInfo(mRoomInfo.roomId, streamInfo);
    }

    @Override
    public void onFirstVideoFrameSend(String uid) {
        MonitorEngineHelper.reportStreamFirstVideoFrameSuccess(mRoomInfo.roomId,uid);
        this.mStreamManager.onFirstVideoFrameSend(this.mRoomInfo.roomId, uid);
    }

    @Override
    public void onFirstAudioFrameSend(String uid) {
        MonitorEngineHelper.reportStreamFirstAudioFrameSuccess(mRoomInfo.roomId,uid);
    }

    @Override
    public void onFirstRemoteVideoFrameDecoded(GameStreamInfo streamInfo) {
        this.mStreamManager.onFirstRemoteVideoFrameDecoded(this.mRoomInfo.roomId, streamInfo);
    }

    @Override
    public void onUserPublishStream(String uid, GameMediaStreamType type) {
        this.mStreamManager.onUserPublishStream(this.mRoomInfo.roomId, uid, type);
    }

    @Override
    public void onUserUnPublishStream(String uid, GameMediaStreamType type, int reason) {
        this.mStreamManager.onUserUnPublishStream(this.mRoomInfo.roomId, uid, type, reason);
    }

    /**
     * Forwards the raw buffer to the manager first, then converts it to JSON and runs it through
     * onUserMessageReceived, so binary and text commands share one dispatcher; an empty conversion
     * result is not dispatched.
     */
    @Override
    public void onUserBinaryMessageReceived(String uid, ByteBuffer buffer) {
        try {
            MessageData messageData = MessageData.obtain(buffer);
            this.mStreamManager.onUserBinaryMessageReceived(this.mRoomInfo.roomId, uid, buffer);

            String messageJson = MessageData.toJson(messageData);
            if (!TextUtils.isEmpty(messageJson)) {
                this.onUserMessageReceived(uid, messageJson);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTokenWillExpire() {
        this.mStreamManager.onTokenWillExpire(this.mRoomInfo.roomId);
    }

    /**
     * Takes the first two dot-separated numbers of the client SDK version. It returns false when
     * the string is empty, has fewer than two parts or does not parse, and also when major ≤ 1
     * with minor < 22. For example, "1.21.3" gives false, while "1.22" and "2.5" give true.
     */
    private  boolean isSupportSeiPB() {
        String clientSdkVersion = mStreamingConfig.getBizConfig().mClientSDKVersion;
        if (!TextUtils.isEmpty(clientSdkVersion)) {
            try {
                String[] sdk = clientSdkVersion.split("\\.");
                if (sdk.length < 2) return false;
                int first = Integer.parseInt(sdk[0]);
                int second = Integer.parseInt(sdk[1]);
                if (first <= 1 && second < 22) {
                    return false;
                } else {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Selects a clarity using the list's own fps and kbps, with no override.
     */
    private boolean selectClarity(int clarity) {
        return selectClarity(clarity, 0, 0);
    }

    /**
     * Applies a clarity id. An id of 0 or below only switches to default-list mode and returns
     * true. An unknown id returns false. Otherwise the list's size, fps and kbps are applied
     * through updateVideoProfile, with positive inputFps and inputBps taking priority, and the
     * manager is told on success.
     */
    private boolean selectClarity(int clarity, int inputFps, int inputBps) {
        ALogUtil.i(TAG, "selectClarity id:" + clarity + " clarity_info:" + mClarityManager.getClarityInfos());
        ClarityInfo info = null;

        boolean ret = true;

        if (clarity <= 0) {
            mUseDefaultClarityList = true;
            ALogUtil.e(TAG, "clarity = 0, using ClarityList...");
            return true;
        } else {
            mUseDefaultClarityList = false;
            info = mClarityManager.getClarityInfo(clarity);
            ALogUtil.i(TAG, "selectClarity find with :" + info);
            if (info == null) {
                ALogUtil.e(TAG, "selectClarity failed, clarity not exist :" + clarity);
                return false;
            }

            boolean applyFailedMaxBitrateTarget = false;
            // With a max bitrate set, the list may return a different entry than requested. Its id
            // then replaces the request and is stored in mTargetIndex, and the call still applies
            // that entry but returns false.
            if (mClarityManager.mMaxBitrate > 0) {
                if (clarity != info.clarityId) {
                    clarity = info.clarityId;
                    applyFailedMaxBitrateTarget = true;
                }
                mClarityManager.mTargetIndex = info.clarityId;
            }

            // The id is stored only when none is set yet; onClarityIndexEvent otherwise updates
            // mClarityIndex itself after this returns.
            if (mClarityIndex < 0) {
                mClarityIndex = clarity;
            }

            int targetKbps = info.getKbps();
            int targetFps = info.getFps();
            int targetWidth = info.getWidth();
            int targetHeight = info.getHeight();

            // With mResolution 2, a clarity wider than 720 keeps its fps and kbps but takes its
            // size from clarity 6 (the P2P size when mP2PRender is set) and clears mClarityIndex
            // to -1.
            if (mStreamingConfig.mResolution == 2) {
                if (targetWidth > 720) {
                    info = mClarityManager.getClarityInfo(6);
                    targetWidth = mStreamingConfig.mP2PRender ? info.widthP2P : info.width;
                    targetHeight = mStreamingConfig.mP2PRender ? info.heightP2P : info.height;
                    mClarityIndex = -1;
                }
            }

            if (inputFps > 0) {
                targetFps = inputFps;
            }

            if (inputBps > 0) {
                targetKbps = inputBps;
            }

            // The limits are set with oversize detection on before updateVideoProfile sets them
            // again with it off.
            mVideoConfigManager.setConfigureFpsKbps(targetFps, targetKbps, true);

            ALogUtil.i(TAG, "selectClarity targetKbps = " + targetKbps + " setbitrate = " + targetKbps + " targetFps:" + targetFps + " width:" + targetWidth + " height:" + targetHeight);

            reportClarity(clarity, targetWidth, targetHeight, targetFps, targetKbps);
            ret = updateVideoProfile(targetWidth, targetHeight, targetFps, targetKbps, false);
            if (ret) {
                mStreamManager.onClarityChanged(this.mRoomInfo.roomId,targetFps, targetKbps);
            }

            if (applyFailedMaxBitrateTarget) {
                return false;
            }
        }
        return ret;
    }

    /**
     * Changes only the bitrate, for indexes 0 to 8. The bitrate comes from
     * ClarityManager.getDefaultBitrate for that index and the current configured bitrate. fps and
     * size are passed as 0 to updateVideoProfile, so the capture is not resized. Any other index
     * returns false at once.
     */
    private boolean updateClarity(int index) {
        boolean ret = false;
        if (index < 0 || index > 8) {
            ALogUtil.e(TAG, "updateClarity index  =" + index);
            return false;
        } else {
            int setbitrate = ClarityManager.getDefaultBitrate(index, mVideoConfigManager.getConfigureBitrate());
            mVideoConfigManager.setConfigureFpsKbps(0, setbitrate, true);
            int targetbitrate = mVideoConfigManager.getConfigureBitrate();
            ALogUtil.i(TAG, "updateVideoProfile setbitrate = " + setbitrate + " setbitrate = " + targetbitrate + " index:" + index);

            reportClarity(index, 0, 0, 0, targetbitrate);
            // This three-argument overload is (fps, kbps, detectOversize), so fps is 0 and kbps is
            // the configured bitrate.
            ret = updateVideoProfile(0, targetbitrate, false);
        }
        return ret;
    }

    /**
     * Sends command 50 to every client with the result code. On success it adds the applied width,
     * height, frame rate and max kbps read back from the video config manager, and min_kbps is
     * always 0.
     */
    private void streamingParameterCommand(int result) {
        JSONObject rootObject = new JSONObject();
        JSONObject dataObject = new JSONObject();

        try {
            dataObject.put("result", result);
            CaptureConfigure.VideoStreamDescription des = mVideoConfigManager.getTargetStreamDsp();
            if (result == RESULT_SUCCESS) {
                dataObject.put("width", des.width);
                dataObject.put("height", des.height);
                dataObject.put("frame_rate", des.frameRate);
                dataObject.put("max_kbps", des.maxKbps);
                dataObject.put("min_kbps", 0);
            }

            rootObject.put("command", 50);
            rootObject.put("data", dataObject);

            ALogUtil.d(TAG, "CMD_STREAMING_PARAMETER data = " + rootObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends even if building the JSON threw partway, so clients still get whatever was filled
        // in.
        sendToClient(50, rootObject);

    }

    /**
     * ClarityManager builds the command 20 text; nothing is sent when it returns empty.
     */
    private void clarityCommand(int result, int currentClarityIndex, int targetClarityIndex) {
        String info = mClarityManager.getClarityCommandInfo(result, currentClarityIndex, targetClarityIndex);
        if (!TextUtils.isEmpty(info)) {
            sendToClient(20, info);
        }
    }

    /**
     * Runs on the Handler thread and answers with command 20. With mResolution not 2, a normal
     * request goes through updateClarity or selectClarity and answers 0 or 1. For package
     * "gemini.2g.cpu2" with index above 8, only the list's kbps is applied, answering 2 on success
     * and 1 otherwise. With mResolution 2, only clarities at most 720 wide are accepted.
     */
    public void onClarityIndexEvent(JSONObject jsonObjectEvent) {
        this.mHandler.post(()->{
            try {
                JSONObject eventData;
                // event_data may arrive as a JSON string or as a nested object; both forms are
                // handled.
                Object eventDataObj = jsonObjectEvent.get("event_data");
                if (eventDataObj instanceof String) {
                    eventData = new JSONObject((String)eventDataObj);
                } else {
                    eventData = jsonObjectEvent.getJSONObject("event_data");
                }

                ALogUtil.e(TAG, "begin to handle EVENT_TYPE_CLARITY_INDEX");

                if (eventData != null) {
                    int targetClarityIndex = eventData.getInt("clarity");

                    int currentClarityIndex;
                    ClarityInfo clarityInfo;
                    boolean needReTryTarget;
                    int result;
                    if (this.mStreamingConfig.mResolution != 2) {
                        String bizId = "";
                        if (this.mStreamingConfig != null) {
                            bizId = this.mStreamingConfig.getBizConfig().mPackageId;
                        }

                        if (!"gemini.2g.cpu2".equals(bizId) || targetClarityIndex <= 8) {
                            String onlineListVal = SystemProperties.get("persist.sys.online_list", "");
                            boolean ret;
                            // Default-list mode uses the bitrate-only path unless the system
                            // property persist.sys.online_list is "1"; a non-positive index
                            // outside default mode fails.
                            if (this.mUseDefaultClarityList && !"1".equals(onlineListVal)) {
                                ret = this.updateClarity(targetClarityIndex);
                            } else if (targetClarityIndex > 0) {
                                ret = this.selectClarity(targetClarityIndex);
                            } else {
                                ret = false;
                            }

                            needReTryTarget = false;
                            // When selectClarity substituted another id because of the max
                            // bitrate, the reply names that substituted id as the target and
                            // mTargetIndex is reset to -1 for the next request.
                            if (this.mClarityManager.mMaxBitrate > 0) {
                                if (this.mClarityManager.mTargetIndex != -1 && targetClarityIndex != this.mClarityManager.mTargetIndex) {
                                    targetClarityIndex = this.mClarityManager.mTargetIndex;
                                    needReTryTarget = true;
                                }

                                this.mClarityManager.mTargetIndex = -1;
                            }

                            ALogUtil.i(this.TAG, "EVENT_TYPE_CLARITY_beforeINDEX end currentClarityIndex:" + this.mClarityIndex + " targetClarityIndex:" + targetClarityIndex + " success:" + ret);
                            // The reply carries the index that was current before this change,
                            // because mClarityIndex is updated only after it is sent.
                            this.clarityCommand(ret ? 0 : 1, this.mClarityIndex, targetClarityIndex);
                            // The substituted target is recorded even though selectClarity
                            // returned false for it, because that entry's settings were still
                            // applied.
                            if (ret || needReTryTarget) {
                                this.mClarityIndex = targetClarityIndex;
                            }

                        } else {
                            result = 1;
                            clarityInfo = this.mClarityManager.getClarityInfo(targetClarityIndex);
                            if (clarityInfo == null) {
                                ALogUtil.e(TAG, "selectClarity failed:" + targetClarityIndex);
                            } else {
                                int targetKbps = clarityInfo.getKbps();
                                this.mVideoConfigManager.setConfigureFpsKbps(0, targetKbps, true);
                                this.reportClarity(targetClarityIndex, 0, 0, 0, targetKbps);
                                // Only the bitrate changes; a size of 0×0 and fps 0 leave the
                                // capture size alone.
                                boolean updateRet = this.updateVideoProfile(0, 0, 0, targetKbps, false);
                                if (updateRet) {
                                    this.mStreamManager.onClarityChanged(this.mRoomInfo.roomId, this.mVideoConfigManager.getTargetFps(), targetKbps);
                                    result = 2;
                                }
                            }

                            this.clarityCommand(result, this.mClarityIndex, targetClarityIndex);
                        }
                    } else {
                        boolean res = false;
                        currentClarityIndex = this.mClarityIndex;
                        clarityInfo = this.mClarityManager.getClarityInfo(targetClarityIndex);

                        // A missing clarity or one wider than 720 fails without changing anything.
                        if (clarityInfo != null && clarityInfo.width <= 720) {
                            res = this.selectClarity(targetClarityIndex);
                            ALogUtil.i(this.TAG, "EVENT_TYPE_CLARITY_beforeINDEX currentClarityIndex:" + currentClarityIndex + " targetClarityIndex:" + targetClarityIndex + " success:" + res);
                        } else {
                            ALogUtil.e(this.TAG, "selectClarity failed:" + targetClarityIndex);
                        }

                        needReTryTarget = false;
                        if (this.mClarityManager.mMaxBitrate > 0) {
                            if (this.mClarityManager.mTargetIndex != -1 && targetClarityIndex != this.mClarityManager.mTargetIndex) {
                                targetClarityIndex = this.mClarityManager.mTargetIndex;
                                needReTryTarget = true;
                            }

                            this.mClarityManager.mTargetIndex = -1;
                        }

                        this.clarityCommand(res ? 0 : 1, currentClarityIndex, targetClarityIndex);
                        if (res || needReTryTarget) {
                            this.mClarityIndex = targetClarityIndex;
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * Wraps the engine's key and value as {"key":"onEvent","event_key":…,"value":…} for the
     * manager.
     */
    @Override
    public void onEvent(String key, String value) {
        JSONObject eventJson = new JSONObject();

        try {
            eventJson.put("key", "onEvent");
            eventJson.put("event_key", key);
            eventJson.put("value", value);
            this.mStreamManager.onEvent(this.mRoomInfo.roomId, eventJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onEncoderParameter(EncoderSetting setting) {
        if (mFrameCapture != null) mFrameCapture.setEncoderParameter(setting);
    }

    /**
     * Applies fps and kbps only when both are positive; otherwise it changes nothing and still
     * returns true. Oversize detection is turned on for this path.
     */
    public boolean updateVideoProfile(int maxFps, int maxKbps) {
        if (maxFps > 0 && maxKbps > 0) {
            ALogUtil.i(TAG, "updateVideoProfile fps:" + maxFps + " kbps:" + maxKbps);
            return updateVideoProfile(maxFps, maxKbps, true);
        }

        return true;
    }

    private boolean updateVideoProfile(int fps, int kbps, boolean detectOversize) {

        return updateVideoProfile(0, 0, fps, kbps, detectOversize);
    }

    /**
     * Reconfigures the stream while holding back frames. It clears the last frame and pauses
     * pushing, stops the capture, resizes it when both dimensions are positive, then applies the
     * encoder description. Finally it restarts the capture and resumes pushing, even after an
     * exception. Returns true only when the engine was ready and setVideoEncodeConfigure returned
     * 0.
     */
    public boolean updateVideoProfile(int targetWidth, int targetHeight, int targetFps, int targetKbps, boolean detectOversize) {
        boolean ret = false;

        // Host nodes and TYPE_NVHWCCLIENT_RGBA keep their current target resolution.
        if (!mIsHost && FrameCaptureFactory.getFrameCapturerType() != FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA) {
            mVideoConfigManager.setTargetResolution(targetWidth, targetHeight);
        }

        mVideoConfigManager.setTargetKbps(targetKbps);
        mVideoConfigManager.setTargetFps(targetFps);

        mVideoConfigManager.setConfigureFpsKbps(targetFps, targetKbps, detectOversize);

        CaptureConfigure captureConfigure = new CaptureConfigure();
        CaptureConfigure.VideoStreamDescription des = mVideoConfigManager.getTargetStreamDsp();

        captureConfigure.videoStreamDescriptions.add(des);

        try {
            synchronized (mEngineLock) {
                // Clearing mLastFrame keeps mRefreshRunnable from re-sending a frame of the old
                // size while the capture is stopped.
                mLastFrame = null;
                mPausePushStream = true;
            }

            if (mFrameCapture != null) {
                mFrameCapture.stop();
            }

            if (mFrameCapture != null && targetWidth > 0 && targetHeight > 0) {
                if (getCaptureType() != FrameCaptureFactory.TYPE_SURFACE_TEXTURE_ENCODER) {
                    mFrameCapture.updateResolution(targetWidth, targetHeight);
                } else {
                    mFrameCapture.updateResolution(des.width, des.height);
                }
            }

            if (mStreamingEngine != null && mEngineReady) {
                synchronized (mEngineLock) {
                    ret = setVideoEncodeConfigure(captureConfigure.videoStreamDescriptions) == 0;
                }

            } else {
                // Without a ready engine the targets and capture are still updated, but the result
                // is false.
                ALogUtil.e(TAG, "setVideoResolutions failed rtc ready " + mEngineReady);
            }
            // The repaint request comes after the new configuration, while the capture is still
            // stopped.
            SurfaceControl.repaintEverything();
        } catch (Exception e) {
            ret = false;
        } finally {
            if(mFrameCapture != null) {
                mFrameCapture.start();
            }
            mPausePushStream = false;
        }

        return ret;
    }

    /**
     * Runs on the Handler thread. It reads width, height, frameRate and maxKbps from event_data,
     * given as a string or an object, and applies them through updateVideoProfile, then answers
     * with command 50. minKbps is read but used only in the log. A missing key throws, the
     * exception is caught and no reply is sent.
     */
    public void onStreamingParameterEvent(JSONObject jsonObjectEvent) {
        this.mHandler.post(()->{
            try {
                JSONObject eventData;
                Object eventDataObj = jsonObjectEvent.get("event_data");
                if (eventDataObj instanceof String) {
                    eventData = new JSONObject((String)eventDataObj);
                } else {
                    if (!(eventDataObj instanceof JSONObject)) {
                        ALogUtil.e(TAG, "EVENT_TYPE_STREAMING_PARAMETER eventData error, break");
                        return;
                    }

                    eventData = jsonObjectEvent.getJSONObject("event_data");
                }

                int width = eventData.getInt("width");
                int height = eventData.getInt("height");
                int maxFps = eventData.getInt("frameRate");
                int maxKbps = eventData.getInt("maxKbps");
                int minKbps = eventData.getInt("minKbps");
                // Any negative value gets RESULT_PARAMETER_ERROR (2) with no change; zeros are
                // accepted, and a 0 width or height leaves the capture size alone.
                if (width < 0 || height < 0 || maxFps < 0 || maxKbps < 0) {
                    streamingParameterCommand(RESULT_PARAMETER_ERROR);
                    return;
                }

                ALogUtil.i(TAG, "EVENT_TYPE_STREAMING_PARAMETER minKbps = " + minKbps + " maxKbps:" + maxKbps + " frameRate = " + maxFps + " width:" + width + " height:" + height);

                mVideoConfigManager.setConfigureFpsKbps(maxFps, maxKbps, true);
                boolean pushRet = updateVideoProfile(width, height, maxFps, maxKbps, false);

                streamingParameterCommand(pushRet ? RESULT_SUCCESS : RESULT_FAILED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Re-sends the last raw frame when 50 ms pass without a new one. Before pushing, it
     * recalculates the rotation and gives the frame a fresh timestamp. Texture frames are never
     * repeated. Because it goes through onFrameAvailable, the repeat is black-checked and the
     * timer is scheduled again.
     */
    private final Runnable mRefreshRunnable = new Runnable() {
        public void run() {
            if (mEngineReady) {
                synchronized (mEngineLock) {
                    if (mLastFrame != null && mLastFrame.format != GameVideoFrame.PixelFormat.TEXTURE_OES && mLastFrame.format != GameVideoFrame.PixelFormat.TEXTURE_2D) {
                        boolean enableRotation = mStreamManager.getIsEnableRotation();
                        // For TYPE_STEAMING_SDK the frame's own rotation is kept.
                        if (FrameCaptureFactory.getFrameCapturerType() != FrameCaptureFactory.TYPE_STEAMING_SDK) {
                            if (mStreamManager.getFixedRotation()) {
                                // A fixed rotation uses 270 when rotation is enabled and 0 when it
                                // is not; otherwise it uses ScreenUtils.getRtcRotation when
                                // enabled.
                                mLastFrame.rotation = enableRotation ? 270 : 0;
                            } else {
                                mLastFrame.rotation = enableRotation ? ScreenUtils.getRtcRotation() : 0;
                            }
                        }
                        // Milliseconds times one million gives nanoseconds; for example, 1000 ms
                        // becomes 1,000,000,000.
                        mLastFrame.timestamp = System.currentTimeMillis() * TimeUnit.MILLISECONDS.toNanos(1L);
                        onFrameAvailable(mLastFrame);
                        if (mStreamStatistics != null) {
                            mStreamStatistics.onDuplicateFrame();
                        }
                    }
                }
            }
        }
    };
    /**
     * Requests a repaint every 34 ms and counts each request as a duplicate frame. It keeps
     * rescheduling itself while the engine is ready and a capture exists; destroyStreamingEngine
     * stops it by clearing both and removing pending posts.
     */
    private final Runnable mRepaintRunnable = new Runnable() {
        public void run() {
            if (mEngineReady) {
                synchronized (mEngineLock) {
                    SurfaceControl.repaintEverything();
                    if (mStreamStatistics != null) {
                        mStreamStatistics.onDuplicateFrame();
                    }
                }
                if (null != mFrameCapture) {

                    mHandler.postDelayed(mRepaintRunnable, REPAINT_SCREEN_PERIOD);
                }
            }
        }
    };

    /**
     * All overloads end in the four-argument form; a null uid means every known client.
     */
    private void sendToClient(String uid, int command, JSONObject obj) {
        this.sendToClient(uid, command, obj.toString());
    }

    public void sendToClient(int command, JSONObject obj) {
        this.sendToClient(null, command, obj.toString());
    }

    public void sendToClient(int command, String text) {
        this.sendToClient(null, command, text);
    }

    /**
     * Sends text to one client or to every known client, once per id. Every sent message is
     * reported with its command number. It returns at once when there are no clients and no uid.
     * Errors are printed and the remaining recipients are skipped.
     */
    public void sendToClient(String uid, int command, String text) {
        if (this.mRoomInfo.mClientUserList.isEmpty() && TextUtils.isEmpty(uid)) return;
        try {
            synchronized (this.mEngineLock) {
                // A set removes duplicate ids before sending.
                Set<String> recipients = new HashSet<>();
                if (uid == null) {
                    recipients.addAll(this.mRoomInfo.mClientUserList);
                } else {
                    recipients.add(uid);
                }

                // Only command 5 from a host node carries the increasing track sequence;
                // everything else is sent with sequence 0.
                boolean sendSyncTrackInfo = command == 5 && this.mIsHost;

                for (String targetUid : recipients) {
                    ALogUtil.d(TAG, "sendUserMessage msg=" + text + " to user=" + targetUid + " " + this.mTrackSequence + " needTrack " + sendSyncTrackInfo + " support pb :" + this.mStreamingConfig.getBizConfig().mIsSupportPb);
                    if (sendSyncTrackInfo) {
                        // The non-null uid means sendMessage sends to that one client only, not a
                        // broadcast.
                        this.sendMessage(targetUid, text, this.mTrackSequence);
                        ++this.mTrackSequence;
                    } else {
                        this.sendMessage(targetUid, text, 0);
                    }
                    this.reportMessageSend(command);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the room header, the clarity manager's own dump and an end marker.
     */
    public void dump(PrintWriter printWriter) {
        printWriter.println("==>start dump stream node room:" + mRoomInfo.roomId);

        mClarityManager.dump(printWriter);

        printWriter.println("<==end");
    }

    /**
     * Every report method here sends {"key": name, "value": {...}} as a string to the manager's
     * onEvent for this room, and JSON errors are only printed.
     */
    private void reportClarity(int idx, int width, int height, int fps, int kbps) {
        JSONObject eventJson = new JSONObject();
        JSONObject valueJson = new JSONObject();

        try {
            valueJson.put("idx", idx);
            valueJson.put("width", width);
            valueJson.put("height", height);
            valueJson.put("fps", fps);
            valueJson.put("kbps", kbps);

            eventJson.put("key", "reportClarity");
            eventJson.put("value", valueJson);

            mStreamManager.onEvent(mRoomInfo.roomId, eventJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportStartPush() {
        JSONObject eventJson = new JSONObject();

        try {
            eventJson.put("key", "reportStartPush");

            mStreamManager.onEvent(mRoomInfo.roomId, eventJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The room token is included in the reported value.
     */
    private void reportPodJoinRoom(String token, int captureType, int rotation) {
        JSONObject eventJson = new JSONObject();
        JSONObject valueJson = new JSONObject();

        try {
            valueJson.put("token", token);
            valueJson.put("capture_type", captureType);
            valueJson.put("rotation", rotation);

            eventJson.put("key", "reportPodJoinRoom");
            eventJson.put("value", valueJson);

            mStreamManager.onEvent(mRoomInfo.roomId, eventJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportDestroy() {
        JSONObject eventJson = new JSONObject();

        try {
            eventJson.put("key", "reportDestroy");
            mStreamManager.onEvent(mRoomInfo.roomId, eventJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportMessageSend(int type) {
        JSONObject eventJson = new JSONObject();
        JSONObject valueJson = new JSONObject();

        try {
            valueJson.put("type", type);

            eventJson.put("key", "reportMessageSend");
            eventJson.put("value", valueJson);

            mStreamManager.onEvent(mRoomInfo.roomId, eventJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportPodFirstFramePushed() {
        JSONObject eventJson = new JSONObject();

        try {
            eventJson.put("key", "reportodFirstFramePushed");
            mStreamManager.onEvent(mRoomInfo.roomId, eventJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportVideoFrameInfo(int width, int stride, int height, int format, int rotation, int captureElapse, int convertElapse){

        JSONObject eventJson = new JSONObject();
        JSONObject valueJson = new JSONObject();

        try{
            valueJson.put("width",width);
            valueJson.put("stride",stride);
            valueJson.put("height",height);
            valueJson.put("format",format);
            valueJson.put("rotation",rotation);
            valueJson.put("capture_elapse",captureElapse);
            valueJson.put("convert_elapse",convertElapse);

            eventJson.put("key","reportVideoFrameInfo");
            eventJson.put("value",valueJson);

            mStreamManager.onEvent(mRoomInfo.roomId, eventJson.toString());

        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    private void reportLostVideoFrame(){
        JSONObject eventJson = new JSONObject();

        try{
            eventJson.put("key","reportLostVideoFrame");
            mStreamManager.onEvent(mRoomInfo.roomId, eventJson.toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void setRuntimeParameters(JSONObject jsonObject) {
        if (mStreamingEngine != null)
            mStreamingEngine.setRuntimeParameters(jsonObject);
    }

    /**
     * A host node hands the text to the engine as SEI; other nodes give it to the delay test,
     * which includes it in the SEI events that videoFrameAddSei attaches to frames.
     */
    public void setAppSei(String seiInfo) {
        if (mIsHost) {
            mStreamingEngine.setSeiInfo(seiInfo);
        } else {
            mDelayTest.setSeiInfo(seiInfo);
        }
    }

    /**
     * Arms the first-non-black-frame notification. The black-frame gate is re-armed only when no
     * push session is active, so an active stream is not interrupted.
     */
    public void onAppLaunched(String packageName) {
        ALogUtil.i(TAG, "onAppLaunched " + packageName + " mHasPushStream:" + mHasPushStream + " mIsBlackFrame" + mIsBlackFrame);
        if (!mHasPushStream) {
            mIsBlackFrame = true;
        }
        mAppLaunched = true;
    }
}
