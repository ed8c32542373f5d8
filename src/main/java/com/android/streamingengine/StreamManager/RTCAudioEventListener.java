/*
 * Receives audio events as a type, size, byte data and extra integer.
 */
package com.android.streamingengine.StreamManager;

public interface RTCAudioEventListener {
    void onAudioEvent(int type, int size, byte[] data, int extra);
}
