/*
 * Callback that receives captured video frames and the stream's width, height, frame rate and
 * rotation.
 */
package com.android.streamingengine.StreamManager;

import com.android.streamingengine.Bytedance.GameVideoFrame;

public interface IFrameAvailableListener {
    void onFrameAvailable(GameVideoFrame frame);
    void onStreamConfig(int width, int height, int fps,int rotation);
}
