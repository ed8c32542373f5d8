/*
 * Declares a sink for monitor events with JSON category, metric and extras, and common-log
 * records.
 */
package com.android.cloudgame.Monitor;

import org.json.JSONObject;

public interface ISDKMonitor {

    void monitorEvent(String event, JSONObject category, JSONObject metric
        , JSONObject extras, long timestamp);

    void monitorCommonLog(String eventType, JSONObject commonParams);
}
