/*
 * Keeps one process-wide Context in a static field, and each SetContext call replaces the previous
 * value.
 */
package com.bytedance.cloudgame.realx.base;

import android.content.Context;

public class Utils {
    private static Context mContext;

    public static void SetContext(Context context) {
        mContext = context;
    }
}
