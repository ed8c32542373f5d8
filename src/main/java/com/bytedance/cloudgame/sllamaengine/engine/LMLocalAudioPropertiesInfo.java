/*
 * Holds one LMAudioPropertiesInfo as the local audio properties, storing the reference it is
 * given.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * 本地音频属性参数。
 */
public class LMLocalAudioPropertiesInfo {
    /**
     * 本地音频音量信息。
     */
    public LMAudioPropertiesInfo audioPropertiesInfo;

    public LMLocalAudioPropertiesInfo(LMAudioPropertiesInfo info) {audioPropertiesInfo = info;}
}
