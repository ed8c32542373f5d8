package com.volcengine.cloudgame.cgengine;

import android.util.Log;

/**
 * Logging facade over android.util.Log for the cloud-game helpers; it never throws.
 */
public class Logger {
    public static void d(String tag, String msg) {
        try {
            Log.d(tag, String.valueOf(msg));
        } catch (Throwable ignored) {
        }
    }

    public static void i(String tag, String msg) {
        try {
            Log.i(tag, String.valueOf(msg));
        } catch (Throwable ignored) {
        }
    }

    public static void e(String tag, String msg) {
        try {
            Log.e(tag, String.valueOf(msg));
        } catch (Throwable ignored) {
        }
    }
}
