/*
 * Declares a frame source's lifecycle (init, start, stop, release) and its runtime controls over
 * output size, rotation, sharpening, encoder settings and black-frame checks, with init and
 * updateResolution reporting by boolean.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.streamingengine.Bytedance.EncoderSetting;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.HWDeviceContext;

/**
 * A screen or frame source that feeds a StreamNode through IFrameAvailableListener.onFrameAvailable.
 */
public interface IFrameCapture {
    boolean init(Context context, IFrameAvailableListener listener);

    void start();

    void stop();

    void release();

    /**
     * Fills the context it is given rather than returning one.
     */
    void getHwContext(HWDeviceContext ctx);

    void changeOversize(int width, int height, int cropMode, boolean lockOrientation);

    boolean updateResolution(int width, int height);

    boolean isEnableRotation();

    void enableRotation(boolean enable);

    void fixedRotation(boolean fixed);

    void enableSharpen(boolean enable, String jsonParams);

    void setEncoderParameter(EncoderSetting setting);

    boolean isBlackFrame(GameVideoFrame frame);

    void setStreamStatistics(StreamStatistics statistics);
}
