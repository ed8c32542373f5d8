/*
 * Loads the RealXBase native library when the class is initialized and exposes this class's
 * ClassLoader to native callers.
 */
package com.bytedance.cloudgame.realx.base;

import android.util.Log;

class RXClassLoader {
    static {
        // A load failure is only printed and logged, so class initialization still succeeds.
        try {
            System.loadLibrary("RealXBase");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            Log.e("RXClassLoader", "RealX ClassLoader: " + RXClassLoader.class.getClassLoader().toString());
        }
    }

    @CalledByNative
    static Object getClassLoader() {
        return RXClassLoader.class.getClassLoader();
    }
}
