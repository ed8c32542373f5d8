package com.android.streamingengine.AudioFrameCapture;

/**
 * Receives each chunk ExtAudioTrackDataFilling records, on its recording thread.
 */
public interface OnPushAudioDataListener {
    void onPushAudioData(GameAudioFrame frame);
}
