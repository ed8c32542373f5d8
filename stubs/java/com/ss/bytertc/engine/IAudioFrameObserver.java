/*
 * Stand-in for the RTC SDK (an engine that can't be had here): receives the remote users' mixed audio.
 */
package com.ss.bytertc.engine;

import com.ss.bytertc.engine.data.AudioFrame;

public interface IAudioFrameObserver {
    void onRemoteAudioFrame(AudioFrame frame);
}
