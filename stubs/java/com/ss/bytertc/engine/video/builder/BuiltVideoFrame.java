/*
 * Stand-in for the RTC SDK (an engine that can't be had here): the frame the builders fill in.
 */
package com.ss.bytertc.engine.video.builder;

import android.opengl.EGLContext;

import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.video.VideoFrame;

import java.nio.ByteBuffer;

class BuiltVideoFrame extends VideoFrame {
    final VideoPixelFormat pixelFormat;
    final int planeCount;
    final ByteBuffer[] planeData = new ByteBuffer[3];
    final int[] planeStride = new int[3];
    int width;
    int height;
    VideoRotation rotation = VideoRotation.ROTATION_0;
    long timestampUs;
    ByteBuffer externalDataInfo;
    Runnable releaseCallback;
    EGLContext eglContext;
    int textureId;
    float[] textureMatrix;
    long glSync;

    BuiltVideoFrame(VideoPixelFormat pixelFormat) {
        this.pixelFormat = pixelFormat;
        switch (pixelFormat) {
            case I420:
                planeCount = 3;
                break;
            case NV12:
            case NV21:
                planeCount = 2;
                break;
            case RGBA:
                planeCount = 1;
                break;
            default:
                planeCount = 0;
        }
    }

    @Override
    public VideoPixelFormat getPixelFormat() {
        return pixelFormat;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public VideoRotation getRotation() {
        return rotation;
    }

    @Override
    public ByteBuffer getExternalDataInfo() {
        return externalDataInfo;
    }

    @Override
    public int getNumberOfPlanes() {
        return planeCount;
    }

    @Override
    public ByteBuffer getPlaneData(int plane) {
        return planeData[plane];
    }

    @Override
    public int getPlaneStride(int plane) {
        return planeStride[plane];
    }

    @Override
    public void release() {
        if (releaseCallback != null) {
            releaseCallback.run();
        }
    }

    @Override
    public String toString() {
        return "VideoFrame{" + pixelFormat + " " + width + "x" + height + " " + rotation
                + " pts=" + timestampUs + "us planes=" + planeCount
                + (planeCount == 0 ? " texture=" + textureId : "") + "}";
    }
}
