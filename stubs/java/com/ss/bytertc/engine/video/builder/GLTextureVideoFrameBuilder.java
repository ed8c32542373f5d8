/*
 * Stand-in for the RTC SDK (an engine that can't be had here): builds a frame over a GL texture (2D or OES).
 */
package com.ss.bytertc.engine.video.builder;

import android.opengl.EGLContext;

import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.video.VideoFrame;

import java.nio.ByteBuffer;

/**
 * Each setter writes into the one BuiltVideoFrame made in the constructor, and build returns that
 * same object, so setters called after build change frames already handed out.
 */
public class GLTextureVideoFrameBuilder {
    private final BuiltVideoFrame frame;

    public GLTextureVideoFrameBuilder(VideoPixelFormat pixelFormat) {
        frame = new BuiltVideoFrame(pixelFormat);
    }

    public GLTextureVideoFrameBuilder setEGLContext(EGLContext context) {
        frame.eglContext = context;
        return this;
    }

    public GLTextureVideoFrameBuilder setTextureID(int textureId) {
        frame.textureId = textureId;
        return this;
    }

    public GLTextureVideoFrameBuilder setTextureMatrix(float[] matrix) {
        frame.textureMatrix = matrix;
        return this;
    }

    public GLTextureVideoFrameBuilder setExternalDataInfo(ByteBuffer data) {
        frame.externalDataInfo = data;
        return this;
    }

    public GLTextureVideoFrameBuilder setWidth(int width) {
        frame.width = width;
        return this;
    }

    public GLTextureVideoFrameBuilder setHeight(int height) {
        frame.height = height;
        return this;
    }

    public GLTextureVideoFrameBuilder setRotation(VideoRotation rotation) {
        frame.rotation = rotation;
        return this;
    }

    public GLTextureVideoFrameBuilder setTimeStampUs(long timestampUs) {
        frame.timestampUs = timestampUs;
        return this;
    }

    public GLTextureVideoFrameBuilder setGLSync(long sync) {
        frame.glSync = sync;
        return this;
    }

    public VideoFrame build() {
        return frame;
    }
}
