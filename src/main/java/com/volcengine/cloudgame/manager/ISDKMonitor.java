/*
 * Contract for a monitoring backend: init receives the context, parameters, settings and report
 * URL lists and a default aid. The other two methods submit a plain log entry or a timestamped
 * event.
 */
package com.volcengine.cloudgame.manager;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface ISDKMonitor {
    void init(Context context, @NonNull Map<String, String> initParams, List<String> configUrl, List<String> reportUrl, String defaultAid);

    void monitorCommonLog(String logType, JSONObject extra);

    void monitorEvent(String eventName, JSONObject category, JSONObject metric, JSONObject extra, long timestamp);
}
