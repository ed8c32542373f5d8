package com.android.cloudgame.utils.log;

import android.util.Log;

/**
 * Logging facade over android.util.Log. It runs on GL, binder and capture threads, so it never throws.
 */
public class ALogUtil {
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
