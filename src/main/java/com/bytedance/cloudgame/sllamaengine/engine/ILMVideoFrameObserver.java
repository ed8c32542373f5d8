/*
 * Receives video frames from a remote stream, identified by its key, or from local capture.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

public interface ILMVideoFrameObserver {
    void onRemoteVideoFrame(LMRemoteStreamKey stream, LMVideoFrame videoFrame);
    void onLocalVideoFrame(LMVideoFrame videoFrame);
}
