package com.android.streamingengine.Bytedance;

/**
 * Codec of the encoded frames SurfaceTextureEncoder produces; UNKNOWN leaves the codec as it is.
 */
public enum VideoEncoderType {
    VIDEO_PICTURE_TYPE_UNKNOWN,
    VIDEO_PICTURE_TYPE_H264,
    VIDEO_PICTURE_TYPE_H265
}
