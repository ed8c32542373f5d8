/*
 * Turns an event's category, metric and extra JSON into one JSON string and pushes it through
 * SDKReporter.pushEvent under the event name. Category and metric stay nested under their own
 * keys, extra keys are flattened into the top level, and aid and time are added last.
 */
package com.android.cloudgame.Monitor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.volcengine.vegame.common.sdkreporter.SDKReporter;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkReporterImpl implements ISDKMonitor {

    private static final String KEY_CATEGORY = "category";
    private static final String KEY_METRIC = "metric";
    private static final String KEY_EXTRA = "extra";
    private String mAid;

    public SdkReporterImpl() {
        mAid = "2411";
    }

    @Override
    public void monitorCommonLog(@NonNull String commonEvent, @Nullable JSONObject commonLog) {

    }

    @Override
    public void monitorEvent(@NonNull String name, @Nullable JSONObject category, @Nullable JSONObject metric, @Nullable JSONObject extra, long reportTime) {
        // For example, metric {engine_elaesped:450} and extra {totol_elaesped:2500} become
        // {category:{}, metric:{engine_elaesped:450}, totol_elaesped:2500, aid:mAid,
        // time:reportTime}.
        final String value = packEventJson(category, metric, extra, reportTime);

        // Every event goes out with this same fixed priority.
        final int priority = 5;

        SDKReporter.pushEvent(name, value, priority);
    }

    private String packEventJson(JSONObject categoryJson, JSONObject metricJson,
                                 JSONObject logExtra, long reportTime) {

        final JSONObject result = new JSONObject();
        try {
            JSONObject category = preProcessData(categoryJson);
            if (category != null) {
                result.put(KEY_CATEGORY, category);
            }
            JSONObject metric = preProcessData(metricJson);
            if (metric != null) {
                result.put(KEY_METRIC, metric);
            }

            // Extra keys land in the top level, so an extra named category or metric would replace
            // the nested section.
            if (logExtra != null) {
                Iterator<String> keys = logExtra.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    result.put(key, logExtra.opt(key));
                }
            }

            // Written after the extras, so aid and time override any extra keys with the same
            // names.
            result.put("aid", mAid);
            result.put("time", reportTime > 0 ? reportTime : System.currentTimeMillis());

        } catch (JSONException e) {
            // A JSONException stops packing early; whatever was already put is still returned.
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * Makes a shallow copy of the top-level keys; null in gives null out, which makes
     * packEventJson leave that section out.
     */
    public static JSONObject preProcessData(JSONObject param) {
        if (param == null)
            return null;
        try {
            Iterator<String> keys = param.keys();
            JSONObject out = new JSONObject();
            while (keys.hasNext()) {
                String key = keys.next();
                out.put(key, param.opt(key));
            }
            return out;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
