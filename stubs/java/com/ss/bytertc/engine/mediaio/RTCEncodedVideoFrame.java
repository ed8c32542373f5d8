/*
 * Stand-in for the RTC SDK (an engine that can't be had here): an encoded video frame pushed to the engine.
 */
package com.ss.bytertc.engine.mediaio;

import com.ss.bytertc.engine.data.VideoCodecType;
import com.ss.bytertc.engine.data.VideoPictureType;
import com.ss.bytertc.engine.data.VideoRotation;

import java.nio.ByteBuffer;

public class RTCEncodedVideoFrame {
    public final ByteBuffer buffer;
    public final long timestampUs;
    public final int width;
    public final int height;
    public final VideoCodecType codecType;
    public final VideoPictureType pictureType;
    public final VideoRotation rotation;

    public RTCEncodedVideoFrame(ByteBuffer buffer, long timestampUs, long timestampDtsUs, int width, int height,
                                VideoCodecType codecType, VideoPictureType pictureType, VideoRotation rotation) {
        this.buffer = buffer;
        this.timestampUs = timestampUs;
        this.width = width;
        this.height = height;
        this.codecType = codecType;
        this.pictureType = pictureType;
        this.rotation = rotation;
    }

    @Override
    public String toString() {
        return "RTCEncodedVideoFrame{" + codecType + " " + pictureType + " " + width + "x" + height
                + " pts=" + timestampUs + "us bytes=" + (buffer == null ? 0 : buffer.remaining()) + "}";
    }
}
