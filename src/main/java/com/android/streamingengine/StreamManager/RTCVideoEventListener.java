/*
 * Receives video events as a type, size, byte data and extra integer.
 */
package com.android.streamingengine.StreamManager;

public interface RTCVideoEventListener {
    public void onVideoEvent(int type, int size, byte[] data, int extra);
}
