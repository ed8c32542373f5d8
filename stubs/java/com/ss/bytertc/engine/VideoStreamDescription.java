/*
 * Stand-in for the RTC SDK (an engine that can't be had here): one encoded stream of a simulcast list.
 */
package com.ss.bytertc.engine;

public class VideoStreamDescription {
    public int width;
    public int height;
    public int frameRate;
    public int maxKbps;
    public int minKbps;

    public VideoStreamDescription(int width, int height, int frameRate, int maxKbps, int minKbps) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.maxKbps = maxKbps;
        this.minKbps = minKbps;
    }

    @Override
    public String toString() {
        return width + "x" + height + "@" + frameRate + "fps/" + minKbps + "-" + maxKbps + "kbps";
    }
}
