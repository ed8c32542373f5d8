/*
 * Implements ISDKMonitor on top of SDKReporter. init records the aid and creates the reporter.
 * monitorEvent flattens category, metric, extra, aid and time into one JSON string and pushes it
 * with priority 5. Common logs are ignored. preProcessData gives the output its own top-level
 * copies of the input objects.
 */
package com.volcengine.cloudgame.manager;

import android.content.Context;

import androidx.annotation.NonNull;

import com.volcengine.vegame.common.sdkreporter.SDKReporter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkReporterImpl implements ISDKMonitor {
  private static final String KEY_CATEGORY = "category";
  private static final String KEY_METRIC = "metric";
  private static final String KEY_EXTRA = "extra";
  private String mAid;

  /**
   * initParams, configUrl and reportUrl are not used here; before init, mAid is null and the aid
   * key is dropped from events.
   */
  public void init(Context context, @NonNull Map<String, String> initParams, List<String> configUrl, List<String> reportUrl, String aid) {
    mAid = aid;
    SDKReporter.Options options = new SDKReporter.Options(0, aid, context);
    SDKReporter.create(options);
  }

  public void monitorCommonLog(String logType, JSONObject extra) {

  }

  public void monitorEvent(String eventName, JSONObject category, JSONObject metric, JSONObject extra, long time) {
    String data = this.packEventJson(category, metric, extra, time);
    int reportPriority = 5;
    SDKReporter.pushEvent(eventName, data, reportPriority);
  }

  private String packEventJson(JSONObject category, JSONObject metric, JSONObject extra, long time) {
    JSONObject jsonObject = new JSONObject();
    try {

      JSONObject categoryCopy = preProcessData(category);
      if (categoryCopy != null) {
        jsonObject.put(KEY_CATEGORY, categoryCopy);
      }
      JSONObject metricCopy = SdkReporterImpl.preProcessData(metric);
      if (metricCopy != null) {
        jsonObject.put(KEY_METRIC, metricCopy);
      }

      // Extra's keys go to the top level, not under an extra key, so an extra key named category
      // or metric replaces the copy above, while aid and time are overwritten below; a null extra
      // throws a NullPointerException that is not caught.
      Iterator<String> keys = extra.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        jsonObject.put(key, extra.opt(key));
      }

      jsonObject.put("aid", mAid);
      // A time of zero or less is replaced by the current clock, so callers can pass 0 to mean
      // now.
      jsonObject.put("time", time > 0 ? time : System.currentTimeMillis());

    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonObject.toString();
  }

  /**
   * Returns null for null input or if copying throws; otherwise a new object with the same
   * top-level keys, nested objects and arrays still shared with the input.
   */
  public static JSONObject preProcessData(JSONObject param) {
    if (param == null) {
      return null;
    }
    JSONObject result = null;
    try {
      Iterator<String> keys = param.keys();
      result = new JSONObject();
      while (keys.hasNext()) {
        String key = keys.next();
        result.put(key, param.opt(key));
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    return result;
  }

}
