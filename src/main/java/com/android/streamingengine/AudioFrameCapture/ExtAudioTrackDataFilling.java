package com.android.streamingengine.AudioFrameCapture;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.android.cloudgame.utils.log.ALogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

/**
 * Records what the device plays (the remote submix) as PCM 16 on its own thread and hands every
 * 10 ms chunk to the push-audio listener as a GameAudioFrame.
 */
public class ExtAudioTrackDataFilling {
    private static final String TAG = "ExtAudioTrackDataFilling";

    private final int mSampleRate;
    private final int mChannels;
    private volatile OnPushAudioDataListener mListener;
    private AudioRecord mAudioRecord;
    private Thread mRecordThread;
    private volatile boolean mRecording = false;

    /**
     * channels is a count (1 or 2), not an AudioFormat channel mask. The context is not needed to
     * record.
     */
    public ExtAudioTrackDataFilling(Context context, int sampleRate, int channels) {
        mSampleRate = sampleRate;
        mChannels = channels;
    }

    public void setOnPushAudioDataListener(OnPushAudioDataListener listener) {
        mListener = listener;
    }

    /**
     * Creates the recorder on the first start. A start while recording does nothing.
     */
    public synchronized void onAudioDeviceRecordStart() {
        if (mRecording) {
            return;
        }
        int channelMask = mChannels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        // 10 ms of interleaved 16-bit samples, e.g. 480 * 2 * 2 = 1920 bytes at 48 kHz stereo.
        final int chunkBytes = mSampleRate / 100 * mChannels * 2;
        try {
            if (mAudioRecord == null) {
                int minBytes = AudioRecord.getMinBufferSize(mSampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, mSampleRate, channelMask,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minBytes, chunkBytes * 4));
            }
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                ALogUtil.e(TAG, "AudioRecord not initialized");
                mAudioRecord.release();
                mAudioRecord = null;
                return;
            }
            mAudioRecord.startRecording();
        } catch (Exception e) {
            ALogUtil.e(TAG, "start record failed: " + e);
            return;
        }
        ALogUtil.i(TAG, "record start " + mSampleRate + " Hz, " + mChannels + " ch");
        mRecording = true;
        final AudioRecord record = mAudioRecord;
        mRecordThread = new Thread(() -> recordLoop(record, chunkBytes), TAG);
        mRecordThread.start();
    }

    private void recordLoop(AudioRecord record, int chunkBytes) {
        while (mRecording) {
            // A fresh buffer per chunk, so a listener may keep the frame it was given.
            ByteBuffer buffer = ByteBuffer.allocateDirect(chunkBytes).order(ByteOrder.nativeOrder());
            int read = record.read(buffer, chunkBytes);
            if (read < 0) {
                ALogUtil.e(TAG, "read error " + read);
                break;
            }
            if (read == 0 || !mRecording) {
                continue;
            }
            buffer.position(0);
            buffer.limit(read);
            GameAudioFrame frame = new GameAudioFrame();
            frame.buffer = buffer;
            frame.sampleRate = mSampleRate;
            frame.channels = mChannels;
            frame.samples = read / (2 * mChannels);
            frame.timestamp = System.currentTimeMillis() * TimeUnit.MILLISECONDS.toNanos(1);
            OnPushAudioDataListener listener = mListener;
            if (listener != null) {
                listener.onPushAudioData(frame);
            }
        }
    }

    /**
     * Stops recording and waits for the recording thread; the recorder is kept for the next start.
     */
    public synchronized void onAudioDeviceRecordStop() {
        if (!mRecording) {
            return;
        }
        mRecording = false;
        try {
            mAudioRecord.stop();
        } catch (Exception e) {
            ALogUtil.e(TAG, "stop record failed: " + e);
        }
        if (mRecordThread != null) {
            try {
                mRecordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mRecordThread = null;
        }
        ALogUtil.i(TAG, "record stop");
    }

    public synchronized void onAudioDeviceRecordRelease() {
        onAudioDeviceRecordStop();
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }
}
