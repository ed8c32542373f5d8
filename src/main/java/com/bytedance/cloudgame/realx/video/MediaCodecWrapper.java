package com.bytedance.cloudgame.realx.video;

/**
 * A codec made by MediaCodecWrapperFactory. Nothing uses one yet, so it declares no calls.
 */
public interface MediaCodecWrapper {
}
