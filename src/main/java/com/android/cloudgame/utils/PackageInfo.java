/*
 * Defines four public string constants, one per package tier: ultimate, enhanced, common and
 * sample.
 */
package com.android.cloudgame.utils;

public class PackageInfo {
    public static final String PACKAGE_ULTIMATE = "cloudgame.cn.2ed";
    public static final String PACKAGE_ENHANCED = "gemini.4g.cpu4";
    public static final String PACKAGE_COMMON = "gemini.3g.cpu3";
    public static final String PACKAGE_SAMPLE = "gemini.2g.cpu2";
}
