/*
 * Collects timing and context for a streaming session in static state, and turns each lifecycle
 * step into a MonitorEvent that is flushed at once. initStreamSDK records the session start time
 * and the common extras. initStreamEngine records a per-room start time and room extras, keyed by
 * room id. Each report method computes totol_elaesped from the session start; the room-scoped ones
 * also compute engine_elaesped from that room's start and merge the room extras into the metric
 * section. All state is static, so it is shared by every caller and room until reset clears the
 * maps.
 */
package com.android.cloudgame.Monitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MonitorEngineHelper {

    private static final String TAG = "MonitorHelper";

    /**
     * Session start in epoch milliseconds. It stays 0 until initStreamSDK runs, so a report sent
     * before that carries the raw current time as totol_elaesped. reset does not clear it.
     */
    private static long sInitStartTime;
    /**
     * Maps a room id to the millisecond time initStreamEngine ran for that room; calling it again
     * with the same room id overwrites the earlier start.
     */
    private static Map<String, Long> sEngineStartTimes = new HashMap<>();

    /**
     * Extras merged into the extra section of every report, filled by addExtraParams and
     * initStreamSDK; a later put of the same key overwrites the earlier value.
     */
    private static final Map<String, Object> sCommonExtra = new HashMap<>();
    /**
     * Maps a room id to that room's app id, room id and user id map; values are typed Object,
     * which is why getEngineCommonExtra needs its cast.
     */
    private static final Map<String, Object> sEngineCommonExtras = new HashMap<>();

    /**
     * Stores or replaces one shared extra, which then goes out with every later report until
     * reset.
     */
    public static void addExtraParams(String key, String value) {
        sCommonExtra.put(key, value);
    }

    // 记录 sdk 初始化时间
    public static void initStreamSDK(Map<String, Object> commonExtras, long initTime) {
        // A non-positive initTime falls back to now: with initTime 0 and the clock at 5000, the
        // start becomes 5000, so a report at 5300 sends totol_elaesped 300.
        if (initTime > 0) {
            sInitStartTime = initTime;
        } else {
            sInitStartTime = System.currentTimeMillis();
        }

        // Copies every entry into the shared extras, replacing equal keys; commonExtras must not
        // be null, or entrySet throws NullPointerException.
        Iterator<Map.Entry<String, Object>> iterator = commonExtras.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            sCommonExtra.put(entry.getKey(), entry.getValue());
        }
    }

    // 记录 engine 初始化时间
    public static void initStreamEngine(String appId, String rtcRoomId, String userId) {
        // Must run before the room-scoped reports so that engine_elaesped measures from here;
        // without it those reports use a start of 0.
        sEngineStartTimes.put(rtcRoomId, System.currentTimeMillis());

        // A fresh map on each call, so re-initialising a room replaces its extras instead of
        // merging them.
        Map<String, Object> commonExtra = new HashMap<>();
        commonExtra.put("engine_appp_id", appId);
        commonExtra.put("engine_room_id", rtcRoomId);
        commonExtra.put("pod_user_id", userId);
        sEngineCommonExtras.put(rtcRoomId, commonExtra);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> getEngineCommonExtra(String roomId) {
        // An unknown room gets an empty map, which MonitorEvent.putMetric skips, so the event
        // simply lacks the room fields.
        if (sEngineCommonExtras.containsKey(roomId)) {
            return (Map<String, Object>) sEngineCommonExtras.get(roomId);
        }
        return new HashMap<>();
    }

    /**
     * Returns 0 for an unknown room, which makes engine_elaesped equal to the current epoch time
     * rather than a duration.
     */
    private static Long getEngineStartTime(String roomId) {
        if (sEngineStartTimes.containsKey(roomId)) {
            return sEngineStartTimes.get(roomId);
        }
        return 0L;
    }

    /**
     * Clears the shared extras and all per-room state; sInitStartTime keeps its value.
     */
    public static void reset() {
        sCommonExtra.clear();
        sCommonExtra.clear();
        sEngineCommonExtras.clear();
        sEngineStartTimes.clear();
    }

    //  上报 sdk error
    public static void reportSdkError(String type, String message) {
        // The shared extras are added after totol_elaesped, so a shared extra with that same key
        // would overwrite the computed value; the same order holds in every report below.
        long reportTime = System.currentTimeMillis();
        MonitorEvent.create("stream_sdk_error")
                .putExtra("totol_elaesped", (reportTime - sInitStartTime))
                .putExtra(sCommonExtra)
                .putMetric("type", type)
                .putMetric("message", message)
                .flush();
    }

    //  上报实例创建，附带音视频采集类型
    public static void reportStreamCreate(int videoCaptureType,
                                          int audioCaptureType,
                                          String configInfo) {
        // The two capture types and configInfo go into the metric section as given.
        long reportTime = System.currentTimeMillis();
        MonitorEvent.create("stream_create")
                .putExtra("totol_elaesped", (reportTime - sInitStartTime))
                .putExtra(sCommonExtra)
                .putMetric("capture_video_type", videoCaptureType)
                .putMetric("capture_audio_type", audioCaptureType)
                .putMetric("extra", configInfo)
                .flush();
    }

    //  上报 start
    public static void reportStreamStart() {
        // Session-level only: no room is involved, so no room extras or engine timing are added.
        long reportTime = System.currentTimeMillis();
        MonitorEvent.create("stream_start")
                .putExtra("totol_elaesped", (reportTime - sInitStartTime))
                .putExtra(sCommonExtra)
                .flush();
    }

    //  上报 engine 创建
    public static void reportStreamCreateEngine(String roomId) {
        // Room extras go in first, then engine_elaesped. With initStreamEngine at 10000 and this
        // report at 10450, engine_elaesped is 450.
        long reportTime = System.currentTimeMillis();
        MonitorEvent.create("stream_create_engine")
                .putExtra("totol_elaesped", (reportTime - sInitStartTime))
                .putExtra(sCommonExtra)
                .putMetric(getEngineCommonExtra(roomId))
                .putMetric("engine_elaesped", (reportTime - getEngineStartTime(roomId)))
                .flush();
    }

    //  上报加入房间
    public static void reportStreamJoinRoom(String roomId) {
        // Same layout as reportStreamCreateEngine; only the event name differs.
        long reportTime = System.currentTimeMillis();
        MonitorEvent.create("stream_join_room")
                .putExtra("totol_elaesped", (reportTime - sInitStartTime))
                .putExtra(sCommonExtra)
                .putMetric(getEngineCommonExtra(roomId))
                .putMetric("engine_elaesped", (reportTime - getEngineStartTime(roomId)))
                .flush();
    }

    //  上报 pod_joined
    public static void reportStreamPodJoined(String roomId, int elapsed) {
        // elapsed is the caller's own measure and is sent unchanged next to the computed
        // engine_elaesped.
        long reportTime = System.currentTimeMillis();
        MonitorEvent.create("stream_pod_joined")
                .putExtra("totol_elaesped", (reportTime - sInitStartTime))
                .putExtra(sCommonExtra)
                .putMetric(getEngineCommonExtra(roomId))
                .putMetric("engine_elaesped", (reportTime - getEngineStartTime(roomId)))
                .putMetric("joined_elaesped", elapsed)
                .flush();
    }

    //  上报 client 用户加入
    public static void reportStreamClientUserJoined(String roomId, String clientUserId) {
        // These six client-user reports all go through reportEngineInfo and differ only in event
        // name.
        reportEngineInfo("stream_user_joined", roomId, clientUserId);
    }

    //  上报 client 推送第一帧视频
    public static void reportStreamFirstVideoFrame(String roomId, String clientUserId) {
        reportEngineInfo("stream_push_first_video_frame", roomId, clientUserId);
    }

    //  上报 client 推送第一帧音频
    public static void reportStreamFirstAudioFrame(String roomId, String clientUserId) {
        reportEngineInfo("stream_push_first_audio_frame", roomId, clientUserId);
    }

    //  上报第一帧视频推送成功
    public static void reportStreamFirstVideoFrameSuccess(String roomId, String clientUserId) {
        reportEngineInfo("stream_push_first_video_success", roomId, clientUserId);
    }

    //  上报第一帧音频推送成功
    public static void reportStreamFirstAudioFrameSuccess(String roomId, String clientUserId) {
        reportEngineInfo("stream_push_first_audio_success", roomId, clientUserId);
    }

    //  上报 client 用户 startup
    public static void reportStreamClientStartUP(String roomId, String clientUserId) {
        reportEngineInfo("stream_user_start_up", roomId, clientUserId);
    }

    /**
     * Shared body of the client-user reports: session and room timing, the room extras, and
     * client_user_id in the metric section.
     */
    private static void reportEngineInfo(String event, String roomId, String clientUserId) {
        long reportTime = System.currentTimeMillis();
        MonitorEvent.create(event)
                .putExtra("totol_elaesped", (reportTime - sInitStartTime))
                .putExtra(sCommonExtra)
                .putMetric(getEngineCommonExtra(roomId))
                .putMetric("engine_elaesped", (reportTime - getEngineStartTime(roomId)))
                .putMetric("client_user_id", clientUserId)
                .flush();
    }

    //  上报 client 用户退出及退出原因
    public static void reportStreamClientUserLeave(String roomId, String clientUserId, int reason) {
        // Same fields as reportEngineInfo, plus the integer reason as client_user_exit_reason.
        long reportTime = System.currentTimeMillis();
        MonitorEvent.create("stream_user_leave")
                .putExtra("totol_elaesped", (reportTime - sInitStartTime))
                .putExtra(sCommonExtra)
                .putMetric(getEngineCommonExtra(roomId))
                .putMetric("engine_elaesped", (reportTime - getEngineStartTime(roomId)))
                .putMetric("client_user_id", clientUserId)
                .putMetric("client_user_exit_reason", reason)
                .flush();
    }

    //  上报 pod_join 失败
    public static void reportStreamPodJoinFailed(String roomId, long failedCode) {
        // failedCode is a long and is reported unchanged as join_failed_code.
        long reportTime = System.currentTimeMillis();
        MonitorEvent.create("stream_pod_join_failed")
                .putExtra("totol_elaesped", (reportTime - sInitStartTime))
                .putExtra(sCommonExtra)
                .putMetric(getEngineCommonExtra(roomId))
                .putMetric("engine_elaesped", (reportTime - getEngineStartTime(roomId)))
                .putMetric("join_failed_code", failedCode)
                .flush();
    }

    //  上报 client 加入房间超时
    public static void reportStreamUserJoinFailed(String roomId, int timeout) {

        // The event name starts with streaming_ rather than stream_; anything matching events by
        // name must use this exact string.
        long reportTime = System.currentTimeMillis();
        MonitorEvent.create("streaming_user_join_failed")
                .putExtra("totol_elaesped", (reportTime - sInitStartTime))
                .putExtra(sCommonExtra)
                .putMetric(getEngineCommonExtra(roomId))
                .putMetric("engine_elaesped", (reportTime - getEngineStartTime(roomId)))
                .putMetric("user_join_timeout", timeout)
                .flush();
    }

    //  上报房间内 client 用户没有任何操作
    public static void reportStreamUserNoAction(String roomId, long reportTimeout) {

        // reportTimeout is sent as given; this method does not compare it with any clock.
        long reportTime = System.currentTimeMillis();
        MonitorEvent.create("streaming_user_no_action")
                .putExtra("totol_elaesped", (reportTime - sInitStartTime))
                .putExtra(sCommonExtra)
                .putMetric(getEngineCommonExtra(roomId))
                .putMetric("engine_elaesped", (reportTime - getEngineStartTime(roomId)))
                .putMetric("user_no_action_timeout", reportTimeout)
                .flush();
    }

    //  上报引擎错误
    public static void reportStreamEngineError(String roomId, int errorCode) {
        // Room extras and timing, plus the integer engine_error_code.
        long reportTime = System.currentTimeMillis();
        MonitorEvent.create("stream_engine_error")
                .putExtra("totol_elaesped", (reportTime - sInitStartTime))
                .putExtra(sCommonExtra)
                .putMetric(getEngineCommonExtra(roomId))
                .putMetric("engine_elaesped", (reportTime - getEngineStartTime(roomId)))
                .putMetric("engine_error_code", errorCode)
                .flush();
    }

    /**
     * Takes no room id, so no room extras or engine_elaesped are sent. It does not call reset, so
     * room state stays until reset runs.
     */
    public static void reportStreamDestroy(int reason) {
        long reportTime = System.currentTimeMillis();
        MonitorEvent.create("stream_destory")
                .putExtra("totol_elaesped", (reportTime - sInitStartTime))
                .putExtra(sCommonExtra)
                .putMetric("exit_reason", reason)
                .flush();
    }


}
