/*
 * Stand-in for the RTC SDK (an engine that can't be had here): size and rotation of a decoded remote frame.
 */
package com.ss.bytertc.engine.data;

public class VideoFrameInfo {
    public int width;
    public int height;
    public VideoRotation rotation;

    public VideoFrameInfo(int width, int height, VideoRotation rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    @Override
    public String toString() {
        return "VideoFrameInfo{" + width + "x" + height + ", rotation=" + rotation + "}";
    }
}
