package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * 房间相关配置
 */
public class LMRoomConfig {
    /**
     * 是否自动将本地流发布到房间
     * - false:不将本地流自动推到房间
     * - true:(默认)自动将本地流自动推到房间
     */
    protected boolean isAutoPublish = true;
    /**
     * 是否自动订阅音频流.
     * - false:不自动订阅音频
     * - true:(默认)自动订阅音频
     */
    protected boolean isAutoSubscribeAudio = true;
    /**
     * 是否自动订阅视频流.
     * - false:不自动订阅视频
     * - true:(默认)自动订阅视频
     */
    protected boolean isAutoSubscribeVideo = true;

    /**
     * 构造函数.
     * @param is_auto_publish 是否自动推本地流
     * @param is_auto_subscribe_audio 是否自动订阅远端音频流
     * @param is_auto_subscribe_video 是否自动订阅远端视频流
     */
    public LMRoomConfig(boolean is_auto_publish, boolean is_auto_subscribe_audio, boolean is_auto_subscribe_video ) {
        // Constructor values replace the true defaults. The fields are protected, so afterwards
        // only this package or subclasses can change them.
        this.isAutoPublish = is_auto_publish;
        this.isAutoSubscribeAudio = is_auto_subscribe_audio;
        this.isAutoSubscribeVideo = is_auto_subscribe_video;
    }
}
