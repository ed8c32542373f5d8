package com.android.cloudgame.Monitor;

import org.json.JSONObject;

/**
 * Receives monitor output, with events and common logs passed as JSON objects.
 */
public interface ISDKMonitor {

    void monitorEvent(String event, JSONObject metrics, JSONObject category
        , JSONObject extras, long timestamp);

    void monitorCommonLog(String eventType, JSONObject commonParams);
}
