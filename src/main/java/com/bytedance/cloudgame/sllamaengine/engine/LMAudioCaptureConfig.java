/*
 * Mutable audio capture settings exposed as public fields with preset defaults.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

public class LMAudioCaptureConfig {
    public int sampleRate = 4;
    public int channels = 2;
    public int bitsPerSample = 1;
    public int audioFrameDuration = 1;
}
