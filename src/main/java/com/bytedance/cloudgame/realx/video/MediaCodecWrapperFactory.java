package com.bytedance.cloudgame.realx.video;

import java.io.IOException;

/**
 * Factory for MediaCodecWrapper instances.
 */
interface MediaCodecWrapperFactory {
    /**
     * Creates a new MediaCodecWrapper with the given codec name.
     */
    public abstract MediaCodecWrapper createByCodecName(String codecName) throws IOException;
}
