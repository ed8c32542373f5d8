package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Volume of an audio stream, as the native engine measures it.
 */
public class LMAudioPropertiesInfo {
    public int volume;

    public LMAudioPropertiesInfo(int volume) {
        this.volume = volume;
    }
}
