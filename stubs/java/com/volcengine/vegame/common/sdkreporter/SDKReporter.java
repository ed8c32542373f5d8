/*
 * Stand-in for the monitoring backend's reporter SDK (its servers can't be had here). It delivers each event
 * to the log under the tag "SDKReporter"; pushEvent works before create.
 */
package com.volcengine.vegame.common.sdkreporter;

import android.content.Context;
import android.util.Log;

public class SDKReporter {
    private static final String TAG = "SDKReporter";
    private static volatile Options sOptions;

    public static class Options {
        final String aid;

        public Options(int mode, String aid, Context context) {
            this.aid = aid;
        }
    }

    public static void create(Options options) {
        sOptions = options;
        Log.i(TAG, "create aid=" + (options == null ? null : options.aid));
    }

    public static void pushEvent(String eventName, String jsonData, int priority) {
        Options options = sOptions;
        Log.i(TAG, "event=" + eventName + " priority=" + priority
                + " aid=" + (options == null ? "" : options.aid) + " data=" + jsonData);
    }
}
