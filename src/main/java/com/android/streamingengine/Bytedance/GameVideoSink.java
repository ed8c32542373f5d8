/*
 * Callback interface through which video frames are handed to a consumer.
 */
package com.android.streamingengine.Bytedance;

public interface GameVideoSink {
    void onFrame(GameVideoFrame videoFrame);
}
