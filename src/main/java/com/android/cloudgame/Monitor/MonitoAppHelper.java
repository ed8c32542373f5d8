/*
 * Reports app and PaaS lifecycle events through MonitorEvent, each stamped with the time since
 * initialization and a shared map of common extras. initAppSDK sets the init start time and merges
 * in the common extras; addExtraParams adds to that map later, and reset clears it along with both
 * timestamps. Every report builds an event named by a MonitorConstant entry, puts the elapsed
 * total and the common extras as extras, adds its own extras and metrics, and calls flush.
 * reportAppStart records the app start time that reportAppLaunched and reportAppBlackFrame measure
 * from, and five of the reports return without sending anything until initAppSDK has set a
 * positive start time.
 */
package com.android.cloudgame.Monitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MonitoAppHelper {
    private static final String TAG = "MonitoAppHelper";

    /**
     * Epoch milliseconds set by initAppSDK; zero means not initialized, which the guarded reports
     * test with a check for zero or less.
     */
    private static long sInitStartTime = 0;
    /**
     * Epoch milliseconds of the most recent reportAppStart, zero before the first call and after
     * reset.
     */
    private static long sAppStartTime = 0;
    /**
     * Attached to every report as extras; entries stay across reports until reset clears them.
     */
    private static final Map<String, Object> sCommonExtra = new HashMap<>();

    /**
     * A startTime of zero or less falls back to the current time. Entries are merged into the
     * common extras: existing keys are overwritten and other keys are kept. commonExtras must not
     * be null.
     */
    public static void initAppSDK(Map<String, Object> commonExtras, long startTime) {
        if (startTime > 0) {
            sInitStartTime = startTime;
        } else {
            sInitStartTime = System.currentTimeMillis();
        }

        Iterator<Map.Entry<String, Object>> iterator = commonExtras.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            sCommonExtra.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Overwrites any value already stored under key, including one merged in by initAppSDK.
     */
    public static void addExtraParams(String key, String value) {
        sCommonExtra.put(key, value);
    }

    /**
     * After this the guarded reports send nothing until initAppSDK runs again, and the unguarded
     * ones compute their total from zero.
     */
    public static void reset() {
        sCommonExtra.clear();
        sInitStartTime = 0;
        sAppStartTime = 0;
    }

    public static void reportPaasStart(String extra) {
        // No init check here: before initAppSDK sInitStartTime is 0, so the total elapsed equals
        // the current epoch time itself rather than a duration.
        long now = System.currentTimeMillis();
        // The caller's string goes in as a metric under KEY_PAAS_EXTRA, while the timing and
        // common extras go in as extras.
        MonitorEvent.create(MonitorConstant.EVENT_PAAS_START)
            .putExtra(MonitorConstant.KEY_TOTOL_ELAESPED, now - sInitStartTime)
            .putExtra(sCommonExtra)
            .putMetric(MonitorConstant.KEY_PAAS_EXTRA, extra)
            .flush();
    }

    public static void reportPaasStop(String extra) {
        // Same shape as reportPaasStart, under the stop event name.
        long now = System.currentTimeMillis();
        MonitorEvent.create(MonitorConstant.EVENT_PAAS_STOP)
            .putExtra(MonitorConstant.KEY_TOTOL_ELAESPED, now - sInitStartTime)
            .putExtra(sCommonExtra)
            .putMetric(MonitorConstant.KEY_PAAS_EXTRA, extra)
            .flush();
    }

    public static void reportAppPreInstall(long elapsed) {
        // Returns silently before initAppSDK, so a preinstall is never reported with a total
        // measured from zero.
        if (sInitStartTime <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // elapsed is the caller's own duration, reported next to the total since init.
        MonitorEvent.create(MonitorConstant.EVENT_APP_PREINSTALL)
            .putExtra(MonitorConstant.KEY_TOTOL_ELAESPED, now - sInitStartTime)
            .putExtra(sCommonExtra)
            .putExtra(MonitorConstant.KEY_APP_ELAPSED, elapsed)
            .flush();
    }

    public static void reportAppStart(long elapsed) {
        if (sInitStartTime <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // Stored before the event is built so that reportAppLaunched and reportAppBlackFrame
        // measure from this moment; a second call moves the mark.
        sAppStartTime = now;
        MonitorEvent.create(MonitorConstant.EVENT_APP_START)
            .putExtra(MonitorConstant.KEY_TOTOL_ELAESPED, now - sInitStartTime)
            .putExtra(sCommonExtra)
            .putExtra(MonitorConstant.KEY_APP_ELAPSED, elapsed)
            .flush();
    }

    public static void reportAppLaunched() {
        if (sInitStartTime <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // App elapsed is the time since the last reportAppStart: a start at 10,000 ms and a launch
        // at 12,500 ms give 2,500; with no start recorded it reports 0.
        MonitorEvent.create(MonitorConstant.EVENT_APP_LAUNCHED)
            .putExtra(MonitorConstant.KEY_TOTOL_ELAESPED, now - sInitStartTime)
            .putExtra(sCommonExtra)
            .putExtra(MonitorConstant.KEY_APP_ELAPSED, sAppStartTime > 0 ? now - sAppStartTime : 0)
            .flush();
    }

    public static void reportAppLaunchFailed(long elapsed) {
        // Unlike reportAppStart this has no init check, so a failure before initAppSDK is still
        // sent.
        long now = System.currentTimeMillis();
        MonitorEvent.create(MonitorConstant.EVENT_APP_LAUNCH_FAILED)
            .putExtra(MonitorConstant.KEY_TOTOL_ELAESPED, now - sInitStartTime)
            .putExtra(sCommonExtra)
            .putExtra(MonitorConstant.KEY_APP_ELAPSED, elapsed)
            .flush();
    }

    public static void reportAppRestoreSuccess(long elapsed) {
        // Also unguarded; elapsed is the caller's restore duration.
        long now = System.currentTimeMillis();
        MonitorEvent.create(MonitorConstant.EVENT_RESTORE_SUCCESS)
            .putExtra(MonitorConstant.KEY_TOTOL_ELAESPED, now - sInitStartTime)
            .putExtra(sCommonExtra)
            .putExtra(MonitorConstant.KEY_APP_ELAPSED, elapsed)
            .flush();
    }

    public static void reportAppRestoreFailed(long elapsed, String url, int error) {
        long now = System.currentTimeMillis();
        // The failing url and error code go in as metrics, apart from the timing extras.
        MonitorEvent.create(MonitorConstant.EVENT_RESTORE_FAILED)
            .putExtra(MonitorConstant.KEY_TOTOL_ELAESPED, now - sInitStartTime)
            .putExtra(sCommonExtra)
            .putExtra(MonitorConstant.KEY_APP_ELAPSED, elapsed)
            .putMetric(MonitorConstant.KEY_URL, url)
            .putMetric(MonitorConstant.KEY_ERROR, error)
            .flush();
    }

    public static void reportAppBackUpStatus(boolean backupSuccess, long elapsed, String userId, String packageName, String appInstanceId, String appPath, String url) {
        long now = System.currentTimeMillis();
        // One method covers both outcomes: backupSuccess picks the success or failed event name,
        // and every other field is the same either way.
        MonitorEvent.create(backupSuccess ? MonitorConstant.EVENT_BACKUP_SUCCESS : MonitorConstant.EVENT_BACKUP_FAILED)
            .putExtra(MonitorConstant.KEY_TOTOL_ELAESPED, now - sInitStartTime)
            .putExtra(sCommonExtra)
            .putExtra(MonitorConstant.KEY_APP_ELAPSED, elapsed)
            .putMetric(MonitorConstant.KEY_CLIENT_USER_ID, userId)
            .putMetric(MonitorConstant.KEY_APP_PACKAGE_NAME, packageName)
            .putMetric(MonitorConstant.KEY_APP_INSTANCE_ID, appInstanceId)
            .putMetric(MonitorConstant.KEY_APP_PATH, appPath)
            .putMetric(MonitorConstant.KEY_URL, url)
            .flush();
    }

    public static void reportAppRestoreBackUpCheck(boolean isRestore, boolean checkSuccess, String md5) {
        long now = System.currentTimeMillis();
        // isRestore picks the restore or backup check event; checkSuccess goes in as an extra and
        // md5 as a metric.
        MonitorEvent.create(isRestore ? MonitorConstant.EVENT_APP_RESTORE_CHECK : MonitorConstant.EVENT_APP_BACKUP_CHECK)
            .putExtra(MonitorConstant.KEY_TOTOL_ELAESPED, now - sInitStartTime)
            .putExtra(sCommonExtra)
            .putExtra(MonitorConstant.KEY_APP_CHECK_SUCCESS, checkSuccess)
            .putMetric(MonitorConstant.KEY_APP_MD5, md5)
            .flush();
    }

    public static void reportAppBlackFrame() {
        long now = System.currentTimeMillis();
        // Not guarded by init; the app elapsed is measured from the last reportAppStart, or 0 if
        // there was none.
        MonitorEvent.create(MonitorConstant.EVENT_APP_BLACKFRAME)
            .putExtra(MonitorConstant.KEY_TOTOL_ELAESPED, now - sInitStartTime)
            .putExtra(sCommonExtra)
            .putExtra(MonitorConstant.KEY_APP_ELAPSED, sAppStartTime > 0 ? now - sAppStartTime : 0)
            .flush();
    }

    public static void reportAppCrash(String packageName, int pid, long timeMillis, String message, String longMessage) {
        if (sInitStartTime <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // timeMillis is the caller's crash time and is stored separately from the elapsed total
        // computed here from now.
        MonitorEvent.create(MonitorConstant.EVENT_APP_CRASH)
            .putExtra(MonitorConstant.KEY_TOTOL_ELAESPED, now - sInitStartTime)
            .putExtra(sCommonExtra)
            .putExtra(MonitorConstant.KEY_TIME_STAMP, timeMillis)
            .putMetric(MonitorConstant.KEY_APP_PACKAGE_NAME, packageName)
            .putMetric(MonitorConstant.KEY_APP_PID, pid)
            .putMetric(MonitorConstant.KEY_MESSAGE, message)
            .putMetric(MonitorConstant.KEY_LONG_MSG, longMessage)
            .flush();
    }

    public static void reportAppNoResponding(String packageName, int pid) {
        if (sInitStartTime <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // Only package name and pid are added as metrics; no app elapsed is reported for this
        // event.
        MonitorEvent.create(MonitorConstant.EVENT_APP_NOT_RESPONDING)
            .putExtra(MonitorConstant.KEY_TOTOL_ELAESPED, now - sInitStartTime)
            .putExtra(sCommonExtra)
            .putMetric(MonitorConstant.KEY_APP_PACKAGE_NAME, packageName)
            .putMetric(MonitorConstant.KEY_APP_PID, pid)
            .flush();
    }

}
