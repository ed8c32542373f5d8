package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * One block of PCM handed to an ILMAudioFrameObserver; the native engine builds it. No Java code
 * reads it yet, so it declares no fields.
 */
public class LMAudioFrame {
}
