/*
 * Wraps one audio capture source fixed at 48000 Hz and two channels, and ties it to a
 * StreamManager. init builds the source. start makes the manager its push-audio-data listener and
 * then starts capture. stop and release pass straight through to the source.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;

import com.android.streamingengine.AudioFrameCapture.ExtAudioTrackDataFilling;

public class AudioNode {
    private StreamManager mStreamManager;
    private Context mContext;
    private ExtAudioTrackDataFilling mAudioRecord;
    private String TAG = "AudioNode";

    /**
     * Must run before start(); until then mAudioRecord is null and start, stop and release do
     * nothing.
     */
    public void init(StreamManager streamManager, Context context) {
        mStreamManager = streamManager;
        mContext = context;
        int audioSampleRate = 48000;
        int channels = 2;
        mAudioRecord = new ExtAudioTrackDataFilling(mContext, audioSampleRate, channels);
    }

    public void start() {
        if (mAudioRecord != null) {
            // The listener is set again on every start, so pushed audio goes to the manager given
            // to init.
            mAudioRecord.setOnPushAudioDataListener(mStreamManager);
            mAudioRecord.onAudioDeviceRecordStart();
        }
    }

    public void stop() {
        if (null != mAudioRecord) {
            mAudioRecord.onAudioDeviceRecordStop();
        }
    }

    public void release() {
        if (null != mAudioRecord) {
            mAudioRecord.onAudioDeviceRecordRelease();
        }
    }
}
