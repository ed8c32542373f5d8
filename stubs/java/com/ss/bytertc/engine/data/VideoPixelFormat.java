/*
 * Stand-in for the RTC SDK (an engine that can't be had here): pixel formats of the frames pushed to the engine.
 */
package com.ss.bytertc.engine.data;

public enum VideoPixelFormat {
    I420,
    NV12,
    NV21,
    RGBA,
    TEXTURE_2D,
    TEXTURE_OES
}
