/*
 * Stand-in for the RTC SDK (an engine that can't be had here): builds a frame over CPU memory. Plane buffers are
 * kept as given (not copied).
 */
package com.ss.bytertc.engine.video.builder;

import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.video.VideoFrame;

import java.nio.ByteBuffer;

public class CpuBufferVideoFrameBuilder {
    private final BuiltVideoFrame frame;

    public CpuBufferVideoFrameBuilder(VideoPixelFormat pixelFormat) {
        frame = new BuiltVideoFrame(pixelFormat);
    }

    public CpuBufferVideoFrameBuilder setWidth(int width) {
        frame.width = width;
        return this;
    }

    public CpuBufferVideoFrameBuilder setHeight(int height) {
        frame.height = height;
        return this;
    }

    public CpuBufferVideoFrameBuilder setRotation(VideoRotation rotation) {
        frame.rotation = rotation;
        return this;
    }

    public CpuBufferVideoFrameBuilder setTimeStampUs(long timestampUs) {
        frame.timestampUs = timestampUs;
        return this;
    }

    public CpuBufferVideoFrameBuilder setExternalDataInfo(ByteBuffer data) {
        frame.externalDataInfo = data;
        return this;
    }

    public CpuBufferVideoFrameBuilder setPlaneData(int plane, ByteBuffer data) {
        frame.planeData[plane] = data;
        return this;
    }

    public CpuBufferVideoFrameBuilder setPlaneStride(int plane, int stride) {
        frame.planeStride[plane] = stride;
        return this;
    }

    public CpuBufferVideoFrameBuilder setReleaseCallback(Runnable callback) {
        frame.releaseCallback = callback;
        return this;
    }

    public VideoFrame build() {
        return frame;
    }
}
