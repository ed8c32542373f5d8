/*
 * Builds one monitoring event and hands it to MonitorSdkManager. A caller creates it by name and
 * chains putCategory, putMetric and putExtra to fill three maps, each created only on first use.
 * It then calls flush, which turns each map into a JSONObject and forwards them with a report
 * time. Within a map, a later put of the same key wins.
 */
package com.android.cloudgame.Monitor;

import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.cloudgame.utils.log.ALogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MonitorEvent {

    private static final String TAG = "MonitorEvent";
    /**
     * Each section stays null until its first put; flush still sends an empty JSONObject for a
     * section that is null.
     */
    private Map<String, Object> metric;
    private Map<String, Object> category;
    private Map<String, Object> extra;

    private String name;

    private MonitorEvent(String name) {
        this.name = name;
    }

    public static MonitorEvent create(String eventName) {
        return new MonitorEvent(eventName);
    }

    public MonitorEvent putCategory(String key, Object value) {
        if (category == null) {
            this.category = new ArrayMap<>();
        }
        category.put(key, value);
        return this;
    }

    public MonitorEvent putCategory(Map<String, Object> map) {
        if (category == null) {
            this.category = new ArrayMap<>();
        }
        category.putAll(map);
        return this;
    }

    public MonitorEvent putMetric(String key, Object value) {
        if (metric == null) {
            this.metric = new ArrayMap<>();
        }
        metric.put(key, value);
        return this;
    }

    /**
     * A null or empty map only creates the metric map, so callers can pass an empty room map
     * without adding anything.
     */
    public MonitorEvent putMetric(Map<String, Object> map) {
        if (metric == null) {
            this.metric = new ArrayMap<>();
        }
        if (map != null && map.size() > 0) {
            metric.putAll(map);
        }
        return this;
    }

    public MonitorEvent putExtra(String key, Object value) {
        if (extra == null) {
            this.extra = new ArrayMap<>();
        }
        extra.put(key, value);
        return this;
    }

    /**
     * Unlike putMetric(Map), this does not check for null, so a null map makes entrySet throw
     * NullPointerException.
     */
    public MonitorEvent putExtra(Map<String, Object> map) {
        if (extra == null) {
            this.extra = new ArrayMap<>();
        }
        Set<Map.Entry<String, Object>> entries = map.entrySet();
        for (Map.Entry<String, Object> stringObjectEntry : entries) {
            String key = stringObjectEntry.getKey();
            Object value = stringObjectEntry.getValue();
            extra.put(key, value);
        }
        return this;
    }

    /**
     * The given reportTime is passed through unchanged; SdkReporterImpl replaces a value of 0 or
     * below with the current time.
     */
    public void flush(long reportTime) {
        MonitorSdkManager.inst().onEvent(name, map2JObj(category), map2JObj(metric), getExtraData(extra), reportTime);
    }

    /**
     * Stamps the event with the time of flush, not the time of create.
     */
    public void flush() {
        MonitorSdkManager.inst().onEvent(name, map2JObj(category), map2JObj(metric), getExtraData(extra), System.currentTimeMillis());
    }

    /**
     * Copies entries one at a time, so a value that JSONObject rejects is logged and dropped while
     * the rest are kept; a null map gives an empty object.
     */
    @NonNull
    private static JSONObject map2JObj(@Nullable Map<String, Object> map) {
        JSONObject jsonObject = new JSONObject();
        if (map != null) {
            Set<Map.Entry<String, Object>> entries = map.entrySet();
            for (Map.Entry<String, Object> stringObjectEntry : entries) {
                String key = stringObjectEntry.getKey();
                Object value = stringObjectEntry.getValue();
                try {
                    jsonObject.put(key, value);
                } catch (Exception e) {
                    ALogUtil.e(TAG, "map2JObj: (" + key + "," + value + ") is not report");
                }
            }
        }
        return jsonObject;
    }

    /**
     * Null extras become an empty map, which gives the same empty JSONObject that map2JObj returns
     * for null.
     */
    private static JSONObject getExtraData(Map<String, Object> map) {
        if (map == null) {
            map = new HashMap<>();
        }
        return map2JObj(map);
    }

    /**
     * Lists only the sections that were filled; flush does not use it.
     */
    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("MonitorEvent:[name:").append(name);
        if (metric != null) {
            sb.append(", metric:").append(metric);
        }
        if (category != null) {
            sb.append(", category:").append(category);
        }
        if (extra != null) {
            sb.append(", extra:").append(extra);
        }
        sb.append("]");
        return sb.toString();
    }
}
