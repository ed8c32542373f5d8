/*
 * Stand-in for the RTC SDK (an engine that can't be had here): codec of an encoded frame pushed to the engine.
 */
package com.ss.bytertc.engine.data;

public enum VideoCodecType {
    VIDEO_CODEC_TYPE_H264,
    VIDEO_CODEC_TYPE_BYTEVC1
}
