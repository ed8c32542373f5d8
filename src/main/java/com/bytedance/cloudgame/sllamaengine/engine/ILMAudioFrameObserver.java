/*
 * Receives audio frames from a remote stream, identified by its key, or from local recording.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

public interface ILMAudioFrameObserver {
    void onRemoteAudioFrame(LMRemoteStreamKey stream, LMAudioFrame audioFrame);
    void onRecordAudioFrame(LMAudioFrame audioFrame);
}
