/*
 * Process-wide entry point that forwards finished events to an ISDKMonitor, which the constructor
 * sets to a SdkReporterImpl. inst returns the single instance held by Holder.
 */
package com.android.cloudgame.Monitor;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class MonitorSdkManager {

    public static final String TAG = "MonitorManager";

    private static final String SDK_MONITOR_AID = "2411";
    /**
     * Assigned once in the constructor; each onEvent forwards only while it is non-null.
     */
    private ISDKMonitor sdkMonitor;

    private MonitorSdkManager() {
        this.sdkMonitor = new SdkReporterImpl();
    }

    /**
     * Holder's static field is set when Holder is first used, so the instance is created lazily,
     * and class-initialisation rules make that happen once even across threads.
     */
    public static MonitorSdkManager inst() {
        return Holder.instance;
    }

    private List<String> getDefaultMonitorConfigUrl() {
        String[] defaultSettingUrls = {
                "https://mon.snssdk.com/monitor/appmonitor/v2/settings",
                "https://monsetting.toutiao.com/monitor/appmonitor/v2/settings"
        };
        return Arrays.asList(defaultSettingUrls);
    }

    private List<String> getDefaultMonitorReportUrl() {
        return Collections.singletonList("https://mon.snssdk.com/monitor/collect/");
    }


    /**
     * This name-plus-extra form goes to monitorCommonLog rather than monitorEvent.
     */
    public void onEvent(String name, @Nullable JSONObject extra) {
        if (sdkMonitor != null) {
            sdkMonitor.monitorCommonLog(name, extra);
        }
    }

    /**
     * Path used by MonitorEvent.flush: the three JSON sections and the report time are passed to
     * monitorEvent unchanged.
     */
    public void onEvent(String name, @Nullable JSONObject category, @Nullable JSONObject metric,
                        @Nullable JSONObject extra, long reportTime) {
        if (sdkMonitor != null) {
            sdkMonitor.monitorEvent(name, category, metric, extra, reportTime);
        }

    }

    private static class Holder {
        static MonitorSdkManager instance = new MonitorSdkManager();
    }
}
