/*
 * Holds the list of video codec names supported on the native side, built either from a Java list
 * or from a native handle.
 */
package com.bytedance.cloudgame.realx;

import com.bytedance.cloudgame.realx.base.CalledByNative;

import java.util.Arrays;
import java.util.List;

public class RTCCapabilities {
    private List<String> supportedVideoCodecs;

    public RTCCapabilities(List<String> videoCodecs) {
        this.supportedVideoCodecs = videoCodecs;
    }

    /**
     * Native code builds this object by passing a native pointer, and the codec names are fetched
     * from it once.
     */
    @CalledByNative
    public RTCCapabilities(long nativeRTCCapabilities) {
        // Arrays.asList returns a fixed-size list backed by the returned array, so add and remove
        // throw UnsupportedOperationException.
        this.supportedVideoCodecs = Arrays.asList(nativeGetSupportedVideoCodecs(nativeRTCCapabilities));
    }

    /**
     * Returns the stored list itself, so callers see and share the same instance.
     */
    public List<String> getSupportedVideoCodecs() {
        return this.supportedVideoCodecs;
    }

    private static native String[] nativeGetSupportedVideoCodecs(long nativeRTCCapabilities);
}
