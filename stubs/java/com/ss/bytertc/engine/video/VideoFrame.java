/*
 * Stand-in for the RTC SDK (an engine that can't be had here): a raw video frame, made by the builders in
 * video.builder. CPU frames report their planes; texture frames report none.
 */
package com.ss.bytertc.engine.video;

import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;

import java.nio.ByteBuffer;

public abstract class VideoFrame {
    public abstract VideoPixelFormat getPixelFormat();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract VideoRotation getRotation();

    public abstract ByteBuffer getExternalDataInfo();

    public abstract int getNumberOfPlanes();

    public abstract ByteBuffer getPlaneData(int plane);

    public abstract int getPlaneStride(int plane);

    /** Called by the engine once it no longer needs the frame's memory. */
    public abstract void release();
}
