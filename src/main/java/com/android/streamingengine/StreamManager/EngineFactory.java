/*
 * Maps an EngineType to a new IStreamingEngine: NATIVE and LLAMA get their own implementations,
 * and BYTE_RTC or any other value falls to RtcEngineImpl.
 */
package com.android.streamingengine.StreamManager;

import com.android.streamingengine.NativeEngine.NativeEngineImpl;

/**
 * Builds the transport engine for a room. Never returns null.
 */
public class EngineFactory {
    public enum EngineType {
        BYTE_RTC,
        NATIVE,
        LLAMA
    }

    public static IStreamingEngine createStreamingEngine(EngineType type) {
        // A null type throws NullPointerException here instead of reaching default.
        switch (type) {
            case NATIVE:
                return new NativeEngineImpl(type);
            case LLAMA:
                return new LlamaEngineImpl();
            default:
                return new RtcEngineImpl();
        }
    }
}
