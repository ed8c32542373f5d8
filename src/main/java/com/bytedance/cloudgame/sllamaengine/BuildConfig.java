package com.bytedance.cloudgame.sllamaengine;

public final class BuildConfig {

    public final static boolean DEBUG = false;

    public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.cloudgame.sllamaengine";

    public static final String BUILD_TYPE = "release";
}
