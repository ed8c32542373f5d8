/*
 * Process-wide singleton that forwards monitoring calls to an ISDKMonitor supplied at init,
 * passing it fixed settings and report URL lists and a default aid. Every onEvent overload is a
 * no-op until init has stored a monitor. The four-argument event overload stamps the current time
 * itself.
 */
package com.volcengine.cloudgame.manager;

import android.content.Context;

import androidx.annotation.NonNull;

import com.volcengine.cloudgame.cgengine.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MonitorManager {
  public static final String TAG = "MonitorManager";
  /**
   * The instance is built when Holder is first loaded, which happens on the first inst() call; the
   * JVM's class initialization makes this lazy creation thread-safe.
   */
  private static class Holder {
    static MonitorManager instance = new MonitorManager();
  }

  private MonitorManager() {

  }

  public static MonitorManager inst() {
    return Holder.instance;
  }

  /**
   * default aid
   */
  private static final String SDK_MONITOR_AID = "2411";
  private ISDKMonitor sdkMonitor;

  /**
   * The monitor is stored before its own init is called, so a null monitor throws right here;
   * calling init again replaces the earlier monitor.
   */
  public void init(Context context, @NonNull Map<String, String> initParams, ISDKMonitor monitor) {
    Logger.d(TAG, initParams.toString() + " isdkMonitor:" + monitor);
    sdkMonitor = monitor;
    sdkMonitor.init(context, initParams, getDefaultMonitorConfigUrl(), getDefaultMonitorReportUrl(), SDK_MONITOR_AID);
  }

  /**
   * Returns a new fixed-size list backed by the array on each call.
   */
  public List<String> getDefaultMonitorConfigUrl() {
    String[]  urls = {"https://monitor.example/monitor/appmonitor/v2/settings", "https://monitor-settings.example/monitor/appmonitor/v2/settings"};
    return Arrays.asList(urls);
  }

  public List<String> getDefaultMonitorReportUrl() {
    return Collections.singletonList("https://monitor.example/monitor/collect/");
  }

  public void onEvent(String logType, JSONObject extra) {
    if (this.sdkMonitor != null) {
      this.sdkMonitor.monitorCommonLog(logType, extra);
    }
  }

  public void onEvent(String eventName, JSONObject category, JSONObject metric, JSONObject extra, long time) {
    if (this.sdkMonitor != null) {
      this.sdkMonitor.monitorEvent(eventName, category, metric, extra, time);
    }
  }

  public void onEvent(String eventName, JSONObject category, JSONObject metric, JSONObject extra) {
    if (this.sdkMonitor != null) {
      this.sdkMonitor.monitorEvent(eventName, category, metric, extra, System.currentTimeMillis());
    }
  }
}
