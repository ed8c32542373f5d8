package com.android.streamingengine;

import com.android.cloudgame.utils.DeviceUtils;
import com.android.streamingengine.StreamManager.StreamingConfig;

/**
 * Process-wide app state: the main room's StreamingConfig (stored by StreamManager), whether the
 * client's camera and microphone may be used, and the device description.
 */
public class AppConfigManager {
    private static final AppConfigManager sInstance = new AppConfigManager();

    /**
     * When true, data-channel message contents are logged.
     */
    public static boolean mDebugDatachannel = false;
    /**
     * When true, the native engine is pointed at the overseas access hosts.
     */
    public static boolean mIsJPEnv = false;

    public boolean mEnableCamera = false;
    public boolean mEnableMic = false;
    /**
     * Null until a host sets it; readers fall back to a new Device.
     */
    public DeviceUtils.Device mDevice;

    private volatile StreamingConfig mStreamingConfig;

    public static AppConfigManager getInstance() {
        return sInstance;
    }

    /**
     * Null until StreamManager starts a main room.
     */
    public StreamingConfig getStreamingConfig() {
        return mStreamingConfig;
    }

    public void setStreamingConfig(StreamingConfig config) {
        mStreamingConfig = config;
    }
}
