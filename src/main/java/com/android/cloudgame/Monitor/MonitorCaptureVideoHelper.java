package com.android.cloudgame.Monitor;

import android.os.Handler;
import android.os.HandlerThread;

import com.android.cloudgame.statistics.StreamStatistics;

import java.util.HashMap;
import java.util.Map;

/**
 * Owns the capture statistics of every room and reports them every mCaptureReportInterval ms as
 * EVENT_CAPTURE_STATISTICS, together with the last rtt, video loss rate and PSNR state. Statistics
 * post their updates to this helper's thread, and the reports run there too.
 */
public class MonitorCaptureVideoHelper {
    private static final String TAG = "MonitorCaptureVideoHelper";
    private static final MonitorCaptureVideoHelper sInstance = new MonitorCaptureVideoHelper();

    private final Handler mHandler;
    /** One entry per running room, from createStreamStatistics until removeStreamStatistics. */
    private final Map<String, StreamStatistics> mStatistics = new HashMap<>();
    private volatile int mCaptureReportInterval = 0;
    private volatile int mRtt = -1;
    private volatile double mVideoLossRate = 0;
    private volatile boolean mPsnrOn = false;

    private MonitorCaptureVideoHelper() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    public static MonitorCaptureVideoHelper getInstance() {
        return sInstance;
    }

    /**
     * Milliseconds between reports; 0 or less stops reporting. Each call restarts the period.
     */
    public void setCaptureReportInterval(int interval) {
        mCaptureReportInterval = interval;
        mHandler.removeCallbacks(mReportRunnable);
        if (interval > 0) {
            mHandler.postDelayed(mReportRunnable, interval);
        }
    }

    public StreamStatistics createStreamStatistics(String roomId, int captureType) {
        StreamStatistics statistics = new StreamStatistics(roomId, captureType, mHandler);
        // Starts the first reporting period; the capture fills in its size with each frame.
        statistics.init(captureType, 0, 0);
        synchronized (mStatistics) {
            mStatistics.put(roomId, statistics);
        }
        return statistics;
    }

    /** Called when the room stops, so it is no longer reported. */
    public void removeStreamStatistics(String roomId) {
        synchronized (mStatistics) {
            mStatistics.remove(roomId);
        }
    }

    public void updateStreamInfo(int rtt, double videoLossRate, boolean psnrOn) {
        mRtt = rtt;
        mVideoLossRate = videoLossRate;
        mPsnrOn = psnrOn;
    }

    private final Runnable mReportRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mStatistics) {
                for (StreamStatistics statistics : mStatistics.values()) {
                    Map<String, Object> report = new HashMap<>(statistics.getReport());
                    report.put("rtt", mRtt);
                    report.put("video_loss_rate", mVideoLossRate);
                    report.put("psnr_on", mPsnrOn);
                    MonitorEvent.create(MonitorConstant.EVENT_CAPTURE_STATISTICS).putMetric(report).flush();
                }
            }
            int interval = mCaptureReportInterval;
            if (interval > 0) {
                mHandler.postDelayed(this, interval);
            }
        }
    };
}
