package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * One block of PCM handed to an ILMAudioFrameObserver; the native engine builds it.
 */
public class LMAudioFrame {
    public byte[] data;
    public LMAudioFrameInfo info;

    public LMAudioFrame(byte[] data, LMAudioFrameInfo info) {
        this.data = data;
        this.info = info;
    }
}
