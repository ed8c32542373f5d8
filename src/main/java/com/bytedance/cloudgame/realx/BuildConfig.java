package com.bytedance.cloudgame.realx;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.cloudgame.realx";
  public static final String BUILD_TYPE = "release";
  public static final boolean BYTERTC_TOB = false;
  public static final boolean ENABLE_FDKAAC_MULTI_USED = false;
  public static final boolean ENABLE_VIDEO = true;
  public static final boolean RTC_ENABLE_AGFX = false;
}
