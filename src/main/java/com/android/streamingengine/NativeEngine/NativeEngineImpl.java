/*
 * Implements IStreamingEngine by delegating to the static native calls in NativeFunctions. init
 * must run first. It stores the stream node handler weakly and keeps the StreamingConfig. It then
 * builds one configuration string from call parameters, config fields and system properties, and
 * passes it to native init together with the device id and this object's NativeEngineEventHandler.
 * Later calls mostly log and forward their arguments, returning the native result. sendMessage
 * reads the stored config to choose text or binary sending. NativeEngineEventHandler reaches the
 * stored handler through getNativeEngineHandler.
 */
package com.android.streamingengine.NativeEngine;

import android.content.Context;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AppConfigManager;
import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.HWDeviceContext;
import com.android.streamingengine.CaptureConfigure;
import com.android.streamingengine.StreamManager.EngineFactory;
import com.android.streamingengine.StreamManager.IStreamNodeEventHandler;
import com.android.streamingengine.StreamManager.IStreamingEngine;
import com.android.streamingengine.StreamManager.RTCAudioEventListener;
import com.android.streamingengine.StreamManager.RTCVideoEventListener;
import com.android.streamingengine.StreamManager.StreamingConfig;
import com.bytedance.datachannelpb.MessageData;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeEngineImpl implements IStreamingEngine {

    private static final String TAG = "NativeEngineImpl";
    /**
     * Created once in the constructor and passed to native init; it holds only a weak reference
     * back to this engine.
     */
    private NativeEngineEventHandler mEngineEventHandler;
    private EngineFactory.EngineType mType;

    private StreamingConfig mStreamingConfig;
    /**
     * Weak, so this engine does not keep the handler alive; the caller has to hold its own
     * reference, or events stop being delivered once the handler is collected.
     */
    private WeakReference<IStreamNodeEventHandler> mStreamingEngineEventHandler;

    public NativeEngineImpl(EngineFactory.EngineType type){
        mType = type;
        mEngineEventHandler = new NativeEngineEventHandler(this);
    }

    /**
     * Null until init runs, so calling this earlier throws NullPointerException.
     */
    public IStreamNodeEventHandler getNativeEngineHandler(){
        return mStreamingEngineEventHandler.get();
    }

    @Override
    public int init(Context context, String appid, HWDeviceContext hwDeviceContext,
                    IStreamNodeEventHandler eventHandler, Map<String, Object> parameters,
                    StreamingConfig config) {
        ALogUtil.d(TAG, "init");
        // Defaults, used when parameters is null or empty or lacks a key.
        int minQp = 18;
        int maxQp = 36;
        String codecName = "auto";
        String expected_idc = null;
        String businessId = "";
        String device_id = "";
        String rtcAbConfig = "";
        mStreamingEngineEventHandler = new WeakReference<>(eventHandler);
        mStreamingConfig = config;
        if (parameters != null && parameters.size() > 0) {
            if (parameters.containsKey("min_qp"))
                minQp = (int) parameters.get("min_qp");
            if (parameters.containsKey("max_qp"))
                maxQp = (int) parameters.get("max_qp");
            // This check runs only when parameters is non-empty. min must be positive and not
            // above max, and max must be at most 55; otherwise both revert to 18 and 36. For
            // example, min_qp 40 with max_qp 30, or max_qp 60 alone, yields 18-36, while min_qp 20
            // alone gives 20-36.
            if (minQp <= 0 || minQp > maxQp || maxQp > 55) {
                minQp = 18;
                maxQp = 36;
            }

            if (parameters.containsKey("expected_idc")) {
                expected_idc = (String) parameters.get("expected_idc");
            }
            if (parameters.containsKey("business_id")) {
                businessId = (String) parameters.get("business_id");
            }
            if (parameters.containsKey("device_id")) {
                device_id = (String) parameters.get("device_id");
            }
            if (parameters.containsKey("rtcab_config")) {
                rtcAbConfig = (String) parameters.get("rtcab_config");
            }
        }
        ALogUtil.i(TAG,"rtcAbConfig " + rtcAbConfig);
        // The system properties override the QP pair after the cap check above, and only as a
        // pair: both must be positive, with max not below min. For example, 20 and 50 give 20-50,
        // while 20 with 0 leaves the earlier values in place.
        int forceMinQp = SystemProperties.getInt("persist.sys.miniqp", 0);
        int forceMaxQp = SystemProperties.getInt("persist.sys.maxqp", 0);
        if (forceMinQp > 0 && forceMaxQp > 0 && forceMaxQp >= forceMinQp) {
            minQp = forceMinQp;
            maxQp = forceMaxQp;
            ALogUtil.i(TAG, "rtc create force qp " + forceMinQp + "-" + forceMaxQp);
        }

        // Collects comma-separated JSON members without enclosing braces. The first member is
        // always written, so each later one is prefixed with a comma and the string never starts
        // with one. When AppConfigManager.mIsJPEnv is set, fixed access, config and logging host
        // lists are added.
        StringBuilder rtcParam = new StringBuilder();
        rtcParam.append("\"rtc.persistent_cache_config\":{\"enable_file_cache\":true}");
        if (AppConfigManager.mIsJPEnv) {
            rtcParam.append(",");
            rtcParam.append("\"access_hosts\":[\"rtcpcg-access-sg.bytevcloud.com\", \"rtcpcg-access-va.bytevcloud.com\",\"rtcg-access.bytevcloud.com\"],\"config_hosts\":[\"rtcg.bytevcloud.com\"], \"rtc.log_sdk_websocket_url\":\"wss://rtc-logger.bytevcloud.com/report\"");
        }
        // An expected_idc parameter wins. When it is absent or empty, persist.sys.expected_idc is
        // used, and if that is empty too, no rtc.expected_idc member is written.
        if (TextUtils.isEmpty(expected_idc)) {
            expected_idc = SystemProperties.get("persist.sys.expected_idc", "");
        }

        if (!TextUtils.isEmpty(expected_idc)) {
            String expected_idc_str = String.format("\"rtc.expected_idc\":\"%s\"", expected_idc);
            rtcParam.append(",");
            rtcParam.append(expected_idc_str);
            ALogUtil.i(TAG, "expected_idc >>> " + expected_idc_str);
        }

        // The property defaults to true, so the encode config is written unless it is set false.
        // It carries the final QP pair, CBR mode and medium preset; for 18-36 it reads max_qp 36,
        // min_qp 18.
        boolean enableVideoConfig = SystemProperties.getBoolean("debug.host.qpconfig", true);
        if (enableVideoConfig) {
            String video_encode_config = String.format("\"rtc.video_encode_config\":{\"max_qp\":%d,\"min_qp\":%d,\"bitrate_mode\":\"%s\",\"preset_mode\":\"medium\"}", maxQp, minQp, "CBR");
            rtcParam.append(",");
            rtcParam.append(video_encode_config);
            ALogUtil.i(TAG, "video_encode_config >>> " + video_encode_config);
        }

        int ice_start_port = 0;
        int ice_end_port = 0;
        // The config's ICE range is used when its start is positive and its end is not below it.
        // Otherwise debug.host.port gives a one-port range, 7778-7778 by default. Setting that
        // property to 0 or less omits the member.
        if (config.mIceStartPort > 0 && config.mIceEndPort >= config.mIceStartPort) {
            ice_start_port = config.mIceStartPort;
            ice_end_port = config.mIceEndPort;
        } else {
            ice_start_port = SystemProperties.getInt("debug.host.port", 7778);
            ice_end_port = ice_start_port;
        }

        if (ice_start_port > 0 && ice_end_port >= ice_start_port) {
            String iceconnection_localportrange = String.format("\"rtc.iceconnection_localportrange\":{\"start_port\":%d,\"end_port\":%d}", ice_start_port, ice_end_port);
            rtcParam.append(",");
            rtcParam.append(iceconnection_localportrange);
            ALogUtil.i(TAG, "iceconnection_localportrange >>> " + iceconnection_localportrange);
        }

        int p2s_start_port = 0;
        int p2s_end_port = 0;
        if (config.mP2sStartPort > 0 && config.mP2sEndPort >= config.mP2sStartPort) {
            p2s_start_port = config.mP2sStartPort;
            p2s_end_port = config.mP2sEndPort;
        } else {
            p2s_start_port = SystemProperties.getInt("debug.host.port_p2s", 0);
            p2s_end_port = ice_start_port;
        }
        if (p2s_start_port > 0 && p2s_end_port >= p2s_start_port) {
            String p2s_str = String.format("\"rtc.iceconnection_p2sportrange\":{\"start_port\":%d,\"end_port\":%d,\"ip\":\"%s\"}", p2s_start_port, p2s_end_port,TextUtils.isEmpty(config.mP2sIp) ? "0.0.0.0" : config.mP2sIp);
            rtcParam.append(",");
            rtcParam.append(p2s_str);
            ALogUtil.i(TAG, "iceconnection_p2sportrange >>> " + p2s_str);
        }

        // The log path is written only when the config sets one.
        if (!TextUtils.isEmpty(config.mEngineLogPath)){
            String log_path_str =String.format("\"rtc.log_path\":\"%s\"",config.mEngineLogPath );
            rtcParam.append(",");
            rtcParam.append(log_path_str);
            ALogUtil.i(TAG, "log_path >>> " + log_path_str);
        }

        // The device id is always written. A device_id parameter is used as is; otherwise the pod
        // id gets the game- prefix, so pod 12 gives game-12. The same value is also passed to
        // native init as its own argument.
        String device_id_prefix = "game-";
        if (TextUtils.isEmpty(device_id)) device_id = device_id_prefix + config.mPodId;
        String device_id_str = String.format("\"rtc.device_id\":\"%s\"", device_id);
        rtcParam.append(",");
        rtcParam.append(device_id_str);
        ALogUtil.i(TAG, "device_id >>> " + device_id_str);

        // codecName starts as auto, and a non-empty persist.sys.codec_name replaces it. The
        // hardware video_encoder member is written only for the three names accepted below, so any
        // other property value omits it rather than falling back to auto.
        String sysCodecName = SystemProperties.get("persist.sys.codec_name", "");
        if (!TextUtils.isEmpty(sysCodecName)) codecName = sysCodecName;
        if (!TextUtils.isEmpty(codecName) && ("bytevc1".equals(codecName) || "h264".equals(codecName) || "auto".equals(codecName))) {
            String video_encoder = String.format("\"rtc.video_encoder\":{\"codec_name\":\"%s\",\"codec_mode\":\"hardware\"}", codecName);
            rtcParam.append(",");
            rtcParam.append(video_encoder);
            ALogUtil.i(TAG, "video_encoder >>> " + video_encoder);
        }

        if (!TextUtils.isEmpty(rtcAbConfig)) {
            try {
                JSONObject rtcab_json = new JSONObject(rtcAbConfig);
                // rtc.ab_label must hold a JSON object. It is re-serialized and escaped so that it
                // is written as a JSON string value, not as a nested object. A parse error or a
                // label that is not an object is logged, the entry is skipped and init continues.
                if (rtcab_json.has("rtc.ab_label") && !rtcab_json.isNull("rtc.ab_label")) {
                    JSONObject lab = rtcab_json.getJSONObject("rtc.ab_label");
                    String ab_label = String.format("\"rtc.ab_label\":\"%s\"", StringEscapeUtils.escapeJson(lab.toString()));
                    rtcParam.append(",");
                    rtcParam.append(ab_label);
                    ALogUtil.i(TAG, "ab_label :  >>> " + ab_label + " lab:" + lab.toString());
                } else {
                    ALogUtil.i(TAG, "ab_label rtcAbConfig error:  >>> " + rtcAbConfig);
                }
            } catch (JSONException e) {
                ALogUtil.i(TAG, "ab_label JSONException:  >>> " + e.toString());
                e.printStackTrace();
            }
        }

        String rtc_config_json = rtcParam.toString();
        // Native init receives the assembled string, the cuCtx field of hwDeviceContext, the
        // device id and the handler made in the constructor. Its return value is not read, and
        // this method returns 0.
        NativeFunctions.init(context, hwDeviceContext.cuCtx, appid, device_id, mEngineEventHandler,rtc_config_json);

        // setBusinessId is issued only after native init, and only when a non-empty business_id
        // parameter was given.
        if (!TextUtils.isEmpty(businessId)) {
            ALogUtil.i(TAG, "create: call setBusinessId = " + businessId);
            NativeFunctions.setBusinessId(businessId);
        }
        return 0;
    }

    @Override
    public int unint() {
        ALogUtil.d(TAG, "unint");
        return NativeFunctions.unint();
    }

    @Override
    public int joinRoom(String roomID, String rtcToken, String userId,boolean enableAutoPublish, boolean autoSubscribe) {
        ALogUtil.d(TAG, "joinRoom");
        return NativeFunctions.joinRoom(roomID, rtcToken, userId, enableAutoPublish);
    }

    @Override
    public int leaveRoom() {
        ALogUtil.d(TAG, "leaveRoom");
        return NativeFunctions.leaveRoom();
    }

    @Override
    public boolean pushVideoFrame(GameVideoFrame gameVideoFrame) {
        return NativeFunctions.pushVideoFrame(gameVideoFrame);
    }

    @Override
    public boolean pushAudioFrame(GameAudioFrame gameAudioFrame) {
        return NativeFunctions.pushAudioFrame(gameAudioFrame);
    }

    @Override
    public long sendMessage(String uid, String message, long timestamp) {
        // mStreamingConfig is set by init, so init must run before this. With mIsSupportPb set,
        // the JSON message is converted by MessageData.fromJson and sent on the binary path, which
        // ignores timestamp; a null result is logged and returns 0 without sending.
        if (mStreamingConfig.getBizConfig().mIsSupportPb) {
            byte[] byteData = MessageData.fromJson(message);
            if (byteData != null) {
                return NativeFunctions.sendBinaryMessage(uid, byteData);
            } else {
                ALogUtil.e(TAG, "fromJson failed.");
                return 0L;
            }
        } else {
            return NativeFunctions.sendMessage(uid, message, timestamp);
        }
    }

    @Override
    public int muteLocalVideoStream(boolean muted) {
        ALogUtil.d(TAG, "muteLocalVideoStream " + muted);
        return NativeFunctions.muteLocalVideoStream(muted);
    }

    @Override
    public int muteLocalAudioStream(boolean muted) {
        ALogUtil.d(TAG, "muteLocalAudioStream " + muted);
        return NativeFunctions.muteLocalAudioStream(muted);
    }

    @Override
    public int muteRemoteVideoStream(boolean muted) {
        ALogUtil.d(TAG, "muteRemoteVideoStream " + muted);
        return NativeFunctions.muteRemoteVideoStream(muted);
    }

    @Override
    public int muteRemoteAudioStream(boolean muted) {
            ALogUtil.d(TAG, "muteRemoteAudioStream " + muted);
            return NativeFunctions.muteRemoteAudioStream(muted);
        }
        @Override
        public int setVideoEncodeConfigure(List<CaptureConfigure.VideoStreamDescription> videoConfig) {
            ALogUtil.d(TAG, "setVideoEncodeConfigure " + videoConfig.toString());
            return NativeFunctions.setVideoEncodeConfigure(videoConfig);
        }

        @Override
        public int renewToken(String token) {
            ALogUtil.d(TAG, "renewToken");
            return NativeFunctions.renewToken(token);
        }

        @Override
        public void setMinRenderFps(final int minimum_rendering_fps) {
            ALogUtil.d(TAG, "setMinRenderFps " + minimum_rendering_fps);
            NativeFunctions.setMinRenderFps(minimum_rendering_fps);
        }

        @Override
        public void changeRotation(int rotation) {
            ALogUtil.d(TAG, "changeRotation " + rotation);
            NativeFunctions.changeRotation(rotation);
        }

        @Override
        public void publish(boolean enable) {
            ALogUtil.d(TAG, "publish do nothing " + enable);
        }

        @Override
        public void setRTCAudioEventListener (RTCAudioEventListener listener, GameAudioChannel gameAudioChannel, GameAudioSampleRate gameAudioSampleRate) {
            ALogUtil.d(TAG, "setRTCAudioEventListener " + " channel:" + gameAudioChannel + " sampleRate:" + gameAudioSampleRate.value());
            // The enums are passed to native code as their int value() results.
            NativeFunctions.setRTCAudioEventListener (listener, gameAudioChannel.value(), gameAudioSampleRate.value());
        }

        @Override
        public void setSeiInfo(String seiInfo) {
        }

        @Override
        public void setRTCVideoEventListener(RTCVideoEventListener listener) {
        }

        @Override
        public void enableAutoSubscribe(boolean enable) {
            ALogUtil.d(TAG, "enableAutoSubscribe " + enable);
            NativeFunctions.enableAutoSubscribe(enable);
        }

        @Override
        public long callFun(String funName, Object[] param) {

            // Only remoteCameraMicCtl reaches the native callFun; any other name returns -1
            // without a native call.
            long ret = -1;
            switch (funName) {
                case "remoteCameraMicCtl":
                    ret = NativeFunctions.callFun(funName, param);
                    break;
                default:
                    break;
            }

            return ret;
        }

        @Override
        public long sendBinaryMessage(String uid, byte[] binary) {
            return NativeFunctions.sendBinaryMessage(uid, binary);
        }

        @Override
        public void setRuntimeParameters(JSONObject json) {
            // The JSON object is serialized to a string before it is passed to native code.
            NativeFunctions.setRuntimeParameters(json.toString());
        }
}
