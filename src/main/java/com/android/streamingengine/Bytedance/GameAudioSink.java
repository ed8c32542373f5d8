/*
 * Callback interface through which audio frames are handed to a consumer.
 */
package com.android.streamingengine.Bytedance;

import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;

public interface GameAudioSink {
    void onAudioFrame(GameAudioFrame audioFrame);
}
