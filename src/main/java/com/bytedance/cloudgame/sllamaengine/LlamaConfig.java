/*
 * Fixed, build-wide feature switches held as boolean constants. Each one is either a literal or an
 * `==` comparison of two string literals. Java interns string literals, so literals with identical
 * text compare true and literals with different text compare false.
 */
package com.bytedance.cloudgame.sllamaengine;

public class LlamaConfig {

    /**
     * Both literals are the same interned instance, so this is true. The douyin, screen-mirror,
     * cloud-phone and cllama checks below compare different text and are false.
     */
    public static final boolean LLAMA_SCENE_DEFAULT = ("default"== "default");

    public static final boolean LLAMA_SCENE_DOUYIN = ("default" == "douyin");

    public static final boolean LLAMA_SCENE_SCREEN_MIRROR = ("default" == "screen-mirror");

    public static final boolean LLAMA_SCENE_CLOUD_PHONE = ("default" == "cloud-phone");

    public static final boolean LLAMA_ENABLE_LOG = ("default" == "default");

    public static final boolean LLAMA_ENGINE_TYPE_CLLAMA = ("default" == "cllama");

    public static final boolean LLAMA_ENGINE_TYPE_SLLAMA = true;

    public static final boolean LLAMA_ENABLE_MIN_SIZE = false;

    public static final boolean LLAMA_ENABLE_CAMERA_CAPTURE = true;

    public static final boolean LLAMA_ENABLE_SCREEN_VIDEO_CAPTURE = ("default" == "default");

    /**
     * True here because camera capture is true, whatever the screen capture switch holds.
     */
    public static final boolean LLAMA_ENABLE_SEND_VIDEO = (LLAMA_ENABLE_CAMERA_CAPTURE || LLAMA_ENABLE_SCREEN_VIDEO_CAPTURE);

    public static final boolean LLAMA_ENABLE_RENDER_LOCAL_VIDEO = true;

    public static final boolean LLAMA_ENABLE_MICROPHONE_CAPTURE = ("default" == "default");

    public static final boolean LLAMA_ENABLE_SCREEN_AUDIO_CAPTURE = ("default" == "default");

    public static final boolean LLAMA_ENABLE_SEND_AUDIO = (LLAMA_ENABLE_MICROPHONE_CAPTURE || LLAMA_ENABLE_SCREEN_AUDIO_CAPTURE);

    public static final boolean LLAMA_ENABLE_DUMP_MEDIA = ("default" == "default");

    public static final boolean LLAMA_AUTO_TEST_ENABLE = false;

    /**
     * The two literals differ, so this is false.
     */
    public static final boolean LLAMA_ENABLE_ANDROID_EXT_ASYNC_RENDER = ("android-ext" == "webrtc-async-render");

}
