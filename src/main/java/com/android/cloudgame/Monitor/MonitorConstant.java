/*
 * Holds the string names of monitor events and of the keys for their fields, as constants with no
 * behavior. MonitoAppHelper passes the app and PaaS event names to MonitorEvent.create and the key
 * names to putExtra and putMetric; the stream, engine and pod-statistics groups follow the same
 * pattern. The string values, not the constant names, are what is handed on, so editing a value
 * renames that field in every event that uses it.
 */
package com.android.cloudgame.Monitor;

/**
 * Event names and report keys used by the monitor.
 */
public final class MonitorConstant {
    /**
     * Event name for SDK errors.
     */
    public static final String EVENT_SDK_ERROR                 = "stream_sdk_error";

    /**
     * Statistics event names; the pod one has no "stream_" prefix, unlike the capture one.
     */
    public static final String EVENT_CAPTURE_STATISTICS        = "stream_capture_statistics";
    public static final String EVENT_POD_STATISTICS            = "pod_statistics";

    /* common params */
    public static final String KEY_EVENT_TIME                  = "event_time";
    /**
     * Field keys shared by several event types; MonitoAppHelper uses message, error, time stamp,
     * long message and url in its crash and restore reports.
     */
    public static final String KEY_MESSAGE                     = "message";
    public static final String KEY_ERROR                       = "error";
    public static final String KEY_TYPE                        = "type";
    /**
     * Holds a millisecond value; reportAppCrash stores the caller's crash time under it.
     */
    public static final String KEY_TIME_STAMP                  = "time_stamp_ms";
    public static final String KEY_LONG_MSG                    = "long_message";
    public static final String KEY_URL                         = "url";


    /**
     * Version key for the streaming SDK.
     */
    public static final String KEY_STREAM_SDK_VERSION          = "stream_sdk_version";

    /**
     * Type and version keys for the stream engine.
     */
    public static final String KEY_STREAM_ENGINE_TYPE          = "stream_engine_type";
    public static final String KEY_STREAM_ENGINE_VERSION       = "stream_engine_version";

    /**
     * Identity keys describing the OS, log, pod, device, vendor, GPU, supplier, game and
     * environment.
     */
    public static final String KEY_OS                          = "os";
    public static final String KEY_LOG_ID                      = "log_id";
    public static final String KEY_POD_ID                      = "pod_id";
    public static final String KEY_DEVICE_SN                   = "device_sn";
    public static final String KEY_VENDOR_ID                   = "vendor_id";
    public static final String KEY_GPU_INFO                    = "gpuinfo";
    public static final String KEY_SUPPLIER_NAME               = "supplier_name";
    public static final String KEY_GAME_ID                     = "game_id";
    public static final String KEY_GAME_NAME                   = "game_name";
    public static final String KEY_ENV                         = "env";

    /**
     * Every MonitoAppHelper report puts the milliseconds since initAppSDK under this key.
     */
    public static final String KEY_TOTOL_ELAESPED              = "totol_elaesped";

    /**
     * Account, image, package, reserve and pod placement keys.
     */
    public static final String KEY_ACCOUNT_ID                  = "account_id";
    public static final String KEY_GAME_IMAGEID                = "game_image";
    public static final String KEY_PACKAGE_ID                  = "package_id";
    public static final String KEY_RID                         = "reserve_id";
    public static final String KEY_POD_DC                      = "pod_dc";

    /**
     * Build, device model, room, app and node keys.
     */
    public static final String KEY_GS_VERSION                  = "gs_version";
    /**
     * The constant name says OS version but the reported key is "build_incremental", so match
     * reported data by the value.
     */
    public static final String KEY_OS_VERSION                  = "build_incremental";
    public static final String KEY_DEVICE_MODEL                = "device_model";
    public static final String KEY_ROOM_ID                     = "room_id";
    public static final String KEY_APP_ID                      = "app_id";
    public static final String KEY_NODE_ID                     = "node_id";

    /**
     * Event name for creating a stream.
     */
    public static final String EVENT_STREAM_CREATE             = "stream_create";

    /**
     * Keys for the capture video and audio types, plus an extra field for stream events.
     */
    public static final String KEY_CAPTURE_VIDEO_TYPE          = "capture_video_type";
    public static final String KEY_CAPTURE_AUDIO_TYPE          = "capture_audio_type";
    public static final String KEY_EXTRA                       = "extra";

    /**
     * Event name for starting a stream.
     */
    public static final String EVENT_STREAM_START              = "stream_start";

    /**
     * Event names from here to EVENT_ENGINE_ERROR cover engine creation, room and user joins,
     * first pushed video and audio frames and their success, user start-up and leave, failures and
     * engine errors.
     */
    public static final String EVENT_CREATE_ENGINE             = "stream_create_engine";
    public static final String EVENT_JOIN_ROOM                 = "stream_join_room";
    public static final String EVENT_POD_JOINED                = "stream_pod_joined";
    public static final String EVENT_USER_JOINED               = "stream_user_joined";
    public static final String EVENT_PUSH_FIR_VF               = "stream_push_first_video_frame";
    public static final String EVENT_PUSH_FIR_AF               = "stream_push_first_audio_frame";
    public static final String EVENT_PUSH_FIR_VS               = "stream_push_first_video_success";
    public static final String EVENT_PUSH_FIR_AS               = "stream_push_first_audio_success";
    public static final String EVENT_USER_START_UP             = "stream_user_start_up";
    public static final String EVENT_USER_LEAVE                = "stream_user_leave";
    public static final String EVENT_POD_JOIN_FAILED           = "stream_pod_join_failed";
    /**
     * These two use a "streaming_" prefix, not "stream_", so filtering on "stream_" misses them.
     */
    public static final String EVENT_USER_JOIN_FAILED          = "streaming_user_join_failed";
    public static final String EVENT_USER_NO_ACTION            = "streaming_user_no_action";
    public static final String EVENT_ENGINE_ERROR              = "stream_engine_error";

    /**
     * Engine keys; KEY_ENGINE_USER_ID is reported as "pod_user_id", not under a name matching the
     * constant.
     */
    public static final String KEY_ENGINE_APP_ID               = "engine_appp_id";
    public static final String KEY_ENGINE_ROOM_ID              = "engine_room_id";
    public static final String KEY_ENGINE_USER_ID              = "pod_user_id";
    /**
     * Elapsed-time keys for the engine and join stages.
     */
    public static final String KEY_ENGINE_ELAESPED             = "engine_elaesped";
    public static final String KEY_JOINED_ELAESPED             = "joined_elaesped";
    /**
     * Client user keys; MonitoAppHelper puts KEY_CLIENT_USER_ID as a metric in its backup reports.
     */
    public static final String KEY_CLIENT_USER_ID              = "client_user_id";
    public static final String KEY_CLIENT_USER_EXIT_REASON     = "client_user_exit_reason";
    public static final String KEY_JOIN_FAILED_CODE            = "join_failed_code";
    public static final String KEY_USER_JOIN_TIMEOUT           = "user_join_timeout";
    public static final String KEY_USER_NO_ACTION_TIMEOUT      = "user_no_action_timeout";
    public static final String KEY_ENGINE_ERROR_CODE           = "engine_error_code";

    /**
     * Stream teardown event and its exit reason key, which is reported as "exit_reason".
     */
    public static final String EVENT_STREAM_DESTORY            = "stream_destory";
    public static final String KEY_STREAM_EXIT                 = "exit_reason";

    /* paas report */
    public static final String EVENT_PAAS_START                = "paas_start";
    /**
     * Used by reportPaasStart and reportPaasStop, which put the caller's string under
     * KEY_PAAS_EXTRA as a metric.
     */
    public static final String EVENT_PAAS_STOP                 = "paas_stop";
    public static final String KEY_PAAS_EXTRA                  = "paas_extra";

    /**
     * App lifecycle events; preinstall, start and launched are sent only after initAppSDK, while
     * launch_failed is sent regardless.
     */
    public static final String EVENT_APP_PREINSTALL            = "app_preinstall";
    public static final String EVENT_APP_START                 = "app_start";
    public static final String EVENT_APP_LAUNCHED              = "app_launched";
    public static final String EVENT_APP_LAUNCH_FAILED         = "app_launch_failed";

    /**
     * Restore results; the failure event also carries url and error metrics.
     */
    public static final String EVENT_RESTORE_SUCCESS           = "app_restore_succeed";
    public static final String EVENT_RESTORE_FAILED            = "app_restore_failed";

    /**
     * Chosen by reportAppBackUpStatus from its backupSuccess flag.
     */
    public static final String EVENT_BACKUP_SUCCESS            = "app_backup_succeed";
    public static final String EVENT_BACKUP_FAILED             = "app_backup_failed";

    /**
     * Chosen by reportAppRestoreBackUpCheck from its isRestore flag.
     */
    public static final String EVENT_APP_RESTORE_CHECK         = "app_restore_check";
    public static final String EVENT_APP_BACKUP_CHECK          = "app_backup_check";

    /**
     * Sent by reportAppBlackFrame with the time since the last app start.
     */
    public static final String EVENT_APP_BLACKFRAME            = "app_blackframe";

    /**
     * Crash and not-responding events, both sent only after initAppSDK, with package name and pid
     * as metrics.
     */
    public static final String EVENT_APP_CRASH                 = "app_crash";
    public static final String EVENT_APP_NOT_RESPONDING        = "app_not_responding";

    /**
     * MonitoAppHelper uses this one key both for durations passed in by callers and for the time
     * since reportAppStart.
     */
    public static final String KEY_APP_ELAPSED                 = "elapsed";
    public static final String KEY_APP_LAUNCH_FROM             = "app_launch_from";
    public static final String KEY_APP_PACKAGE_NAME            = "app_package_name";
    public static final String KEY_APP_PID                     = "app_pid";
    public static final String KEY_APP_INSTANCE_ID             = "app_instance_id";
    public static final String KEY_APP_PATH                    = "app_path";
    public static final String KEY_APP_MD5                     = "app_md5";
    /**
     * Holds a boolean extra in the check events, paired with KEY_APP_MD5 as a metric.
     */
    public static final String KEY_APP_CHECK_SUCCESS           = "app_check_success";
    public static final String KEY_APP_HIT_PRELAUNCH           = "app_hit_prelaunch";

    /* pod stat */
    public static final String KEY_TX_BPS                      = "tx_bps";
    /**
     * Pod network rate and byte-count keys, one pair for each direction.
     */
    public static final String KEY_RX_BPS                      = "rx_bps";
    public static final String KEY_TX_BYTES                    = "tx_bytes";
    public static final String KEY_RX_BYTES                    = "rx_bytes";
    /**
     * GPU power, temperature, memory, bar, SM, copy, encoder, decoder and PSNR state keys.
     */
    public static final String KEY_GPU_PWR                     = "gpu_pwr";
    public static final String KEY_GPU_GTEMP                   = "gpu_gtemp";
    public static final String KEY_GPU_FB                      = "gpu_fb";
    public static final String KEY_GPU_BAR1                    = "gpu_bar1";
    public static final String KEY_GPU_SM                      = "gpu_sm";
    public static final String KEY_GPU_MEMCOPY                 = "mgpu_emcopy";
    public static final String KEY_GPU_ENC                     = "gpu_enc";
    public static final String KEY_GPU_DEC                     = "gpu_dec";
    public static final String KEY_GPU_FB_TOTAL                = "gpu_fb_total";
    public static final String KEY_GPU_PSNR_STATE              = "gpu_psnr_state";
    /**
     * CPU breakdown keys, one per cpu_* category.
     */
    public static final String KEY_PAAS_CPU_SYSTEM             = "cpu_system";
    public static final String KEY_PAAS_CPU_NICE               = "cpu_nice";
    public static final String KEY_PAAS_CPU_USER               = "cpu_user";
    public static final String KEY_PAAS_CPU_IRQ                = "cpu_irq";
    public static final String KEY_PAAS_CPU_SOFTIRQ            = "cpu_softirq";
    public static final String KEY_PAAS_CPU_IDLE               = "cpu_idle";
    public static final String KEY_PAAS_CPU_IOWAIT             = "cpu_iowait";
    /**
     * Memory keys; KEY_MEM_TOP_N is reported as "process_pss", not under a name matching the
     * constant.
     */
    public static final String KEY_MEM_TOP_N                   = "process_pss";
    public static final String KEY_MEM_TOTAL                   = "mem_total";
    public static final String KEY_MEM_FREE                    = "mem_free";
    public static final String KEY_MEM_AVAILABLE               = "mem_available";
}
