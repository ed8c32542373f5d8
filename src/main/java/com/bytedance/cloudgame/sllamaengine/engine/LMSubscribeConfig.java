package com.bytedance.cloudgame.sllamaengine.engine;

/** 是否订阅音频、视频配置. */
public class LMSubscribeConfig {
    /** 是否订阅视频. */
    public boolean sub_video = false;
    /** 是否订阅音频. */
    public boolean sub_audio = false;

    /**
     * 构造函数.
     * @param sub_video 是否订阅视频.
     * @param sub_audio 是否订阅音频.
     */
    public LMSubscribeConfig(boolean sub_video, boolean sub_audio) {
        // Both flags are always overwritten, so the false field defaults only hold before
        // construction.
        this.sub_video = sub_video;
        this.sub_audio = sub_audio;
    }
}
