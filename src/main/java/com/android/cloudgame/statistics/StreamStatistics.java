/*
 * Collects per-stream capture, convert and push timings, frame counts, input message counts and
 * jank figures, then turns them into a key/value report. Every recorder and clear() only posts its
 * work to mHandler, so state changes run in that handler's queue order. getReport reads the fields
 * on the calling thread, divides counts by the time since the last report, then posts a reset and
 * restarts the period. setTargetInfo values are reported as set and never reset.
 */
package com.android.cloudgame.statistics;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StreamStatistics {
    int mCaptureWidth, mCaptureHeight;
    int mPushWidth, mPushHeight;
    int mTargetWidth, mTargetHeight;
    int mTargetBitrate, mTargetMinBitrate, mTargetFps;
    int mCaptureFrames = 0;
    int mPushFrames = 0;
    int mDuplicatedFrames = 0;
    int mInputMessages = 0;
    public final String mRoomId;
    private Handler mHandler;
    private int mCaptureType;
    long mCaptureFrameTs = 0;
    long mPushFrameTs = 0;
    long mConvertFrameTs = 0;
    long mReportTs = 0;
    JankCalculator mCaptureJankCalculator = new JankCalculator();
    JankCalculator mPushJankCalculator = new JankCalculator();

    ArrayList<Long> mCaptureIntervalList = new ArrayList<>();
    ArrayList<Long> mCaptureElapsedList = new ArrayList<>();
    ArrayList<Long> mConvertElapsedList = new ArrayList<>();
    ArrayList<Long> mPushIntervalList = new ArrayList<>();
    /**
     * clearList runs before each add and empties a list only when it exceeds this size, so a list
     * holds between 1 and 513 samples after an add.
     */
    public static int kMaxListSize = 512;

    /**
     * handler must be non-null, since every recorder and clear() posts to it.
     */
    public StreamStatistics(String roomId, int capture_type, Handler handler) {
        mRoomId = roomId;
        mCaptureType = capture_type;
        mHandler = handler;
    }

    public void init(int capture_type, int width, int height) {
        mCaptureType = capture_type;
        mCaptureWidth = width;
        mCaptureHeight = height;
        // Starts the first report period; before init mReportTs is 0, so a first report would
        // divide by the full epoch time.
        mReportTs = System.currentTimeMillis();
    }

     public void onCaptureFrame(long capture_elapsed, int width, int height) {
         mHandler.post(() -> {
            clearList(mCaptureElapsedList);
            clearList(mCaptureIntervalList);

            mCaptureWidth = width;
            mCaptureHeight = height;
            mCaptureElapsedList.add(capture_elapsed);
            long now = System.currentTimeMillis();
            // The first frame has no predecessor, so it adds no interval; clear() never resets
            // mCaptureFrameTs, so intervals span report boundaries.
            if (mCaptureFrameTs != 0) {
                long interval = now - mCaptureFrameTs;
                mCaptureIntervalList.add(interval);
            }
            // The jank calculator gets wall-clock milliseconds, so its 84 ms threshold applies to
            // capture spacing.
            mCaptureJankCalculator.onFrame(now);
            mCaptureFrameTs = now;
            mCaptureFrames++;
         });
    }

    public void onConvertFrame(long convert_elapsed) {
        mHandler.post(() -> {
            clearList(mConvertElapsedList);
            mConvertElapsedList.add(convert_elapsed);
        });
    }

    public void onPushFrame(int width, int height) {
        mHandler.post(() -> {
            clearList(mPushIntervalList);
            mPushWidth = width;
            mPushHeight = height;
            long now = System.currentTimeMillis();
            // Same rule as capture: no interval for the first push frame, and mPushFrameTs
            // survives clear().
            if (mPushFrameTs != 0) {
                long interval = now - mPushFrameTs;
                mPushIntervalList.add(interval);
            }
            mPushJankCalculator.onFrame(now);
            mPushFrameTs = now;
            mPushFrames++;
        });
    }

    /**
     * These two counters are posted to mHandler like the frame callbacks, so clear() and the
     * report never race them.
     */
    public void onDuplicateFrame() {
        mHandler.post(() -> mDuplicatedFrames++);
    }

    public void onInputMessage() {
        mHandler.post(() -> mInputMessages++);
    }

    /**
     * Resets counts, jank totals and sample lists, but not frame timestamps, sizes or target info.
     */
    public void clear() {
        mHandler.post(() -> {
            mCaptureFrames = 0;
            mPushFrames = 0;
            mDuplicatedFrames = 0;
            mInputMessages = 0;
            mCaptureJankCalculator.clear();
            mPushJankCalculator.clear();

            mCaptureIntervalList.clear();
            mCaptureElapsedList.clear();
            mConvertElapsedList.clear();
            mPushIntervalList.clear();
        });
    }

    public Map<String, Object> getReport() {
        long now = System.currentTimeMillis();
        long interval = now - mReportTs;
        // The 1000L keeps the product in long arithmetic; e.g. 300 frames over 10000 ms gives 30
        // fps. An interval of 0 throws ArithmeticException.
        int capture_fps = (int)(mCaptureFrames * 1000L / interval);
        int push_fps = (int)(mPushFrames * 1000L / interval);

        Map<String, Object> reportMap = new HashMap<String, Object>();
        reportMap.put("capture_type", mCaptureType);
        reportMap.put("capture_room_id", mRoomId);
        // Left out of the report when no input message arrived; when present it is a Long, while
        // the fps values are Integers.
        if (mInputMessages != 0) {
            reportMap.put("message_qps", mInputMessages * 1000L / interval);
        }
        reportMap.put("capture_width", mCaptureWidth);
        reportMap.put("capture_height", mCaptureHeight);
        reportMap.put("push_width", mPushWidth);
        reportMap.put("push_height", mPushHeight);
        reportMap.put("target_width", mTargetWidth);
        reportMap.put("target_height", mTargetHeight);
        reportMap.put("target_bitrate", mTargetBitrate);
        reportMap.put("target_min_bitrate", mTargetMinBitrate);
        reportMap.put("target_fps", mTargetFps);

        reportMap.put("capture_fps", capture_fps);
        reportMap.put("push_fps", push_fps);
        reportMap.put("duplicate_frames", mDuplicatedFrames);

        if (!mCaptureElapsedList.isEmpty()) {
            reportMap.put("capture_elapsed_avg", calculateAverage(mCaptureElapsedList));
            reportMap.put("capture_elapsed_min", calculateMinimum(mCaptureElapsedList));
            reportMap.put("capture_elapsed_max", calculateMaximum(mCaptureElapsedList));
        }

        if (!mCaptureIntervalList.isEmpty()) {
            reportMap.put("capture_interval_avg", calculateAverage(mCaptureIntervalList));
            reportMap.put("capture_interval_min", calculateMinimum(mCaptureIntervalList));
            reportMap.put("capture_interval_max", calculateMaximum(mCaptureIntervalList));
            // capture_smooth is the population standard deviation of capture intervals in ms;
            // lower means steadier spacing.
            reportMap.put("capture_smooth", calculateStandardDeviation(mCaptureIntervalList));
            reportMap.put("capture_jank_times", mCaptureJankCalculator.getJankTimes());
            reportMap.put("capture_jank_duration", mCaptureJankCalculator.getJankDuration());
            // Both ratios use the same report interval in ms that the fps values use.
            reportMap.put("capture_stall_count", mCaptureJankCalculator.getStall(interval));
            reportMap.put("capture_stutter", mCaptureJankCalculator.getStutter(interval));
        }

        if (!mConvertElapsedList.isEmpty()) {
            reportMap.put("convert_elapsed_avg", calculateAverage(mConvertElapsedList));
            reportMap.put("convert_elapsed_min", calculateMinimum(mConvertElapsedList));
            reportMap.put("convert_elapsed_max", calculateMaximum(mConvertElapsedList));
        }

        if (!mPushIntervalList.isEmpty()) {
            reportMap.put("push_interval_avg", calculateAverage(mPushIntervalList));
            reportMap.put("push_interval_min", calculateMinimum(mPushIntervalList));
            reportMap.put("push_interval_max", calculateMaximum(mPushIntervalList));
            reportMap.put("push_smooth", calculateStandardDeviation(mPushIntervalList));
            reportMap.put("push_jank_times", mPushJankCalculator.getJankTimes());
            reportMap.put("push_jank_duration", mPushJankCalculator.getJankDuration());
            reportMap.put("push_stall_count", mPushJankCalculator.getStall(interval));
            reportMap.put("push_stutter", mPushJankCalculator.getStutter(interval));
        }

        // The reset is only posted, so it runs after any frame tasks already queued; mReportTs
        // moves to now at once.
        clear();
        mReportTs = now;
        return reportMap;
    }

    public void onStreamInfo() {
    }

    public long calculateMaximum(ArrayList<Long> list) {
        // null or empty gives 0 rather than the NoSuchElementException that Collections.max
        // throws.
        return list == null || list.isEmpty() ? 0L : Collections.max(list);
    }

    public long calculateMinimum(ArrayList<Long> list) {
        return list == null || list.isEmpty() ? 0L : Collections.min(list);
    }

    public double calculateAverage(ArrayList<Long> list) {
        return list == null || list.isEmpty() ? 0.0 : list.stream().mapToDouble(Long::doubleValue).average().orElse(0.0);
    }

    /**
     * Computes variance as mean of squares minus square of mean in one pass; e.g. 10 and 20 give
     * 500 / 2 - 15 * 15 = 25.
     */
    public double calculateVariance(ArrayList<Long> list) {
        if (list == null || list.isEmpty()) {
            return 0.0;
        }
        // 计算均值
        int n = list.size();
        double sum = 0;
        double squareSum = 0;
        for (Long num : list) {
            sum += num;
            // The product is taken on unboxed long values before it is added to the double sum.
            squareSum += num * num;
        }
        double mean = sum / n;
        return squareSum / n - mean * mean;
    }

    public double calculateStandardDeviation(ArrayList<Long> list) {
        double variance = calculateVariance(list);
        // 计算标准差
        return Math.sqrt(variance);
    }

    /**
     * Stored directly on the calling thread, unlike the posted recorders.
     */
    public void setTargetInfo(int width, int height, int bitrate, int minbitrate, int fps) {
        mTargetWidth = width;
        mTargetHeight = height;
        mTargetBitrate = bitrate;
        mTargetMinBitrate = minbitrate;
        mTargetFps = fps;
    }

    private void clearList(ArrayList<Long> arrayList) {
        if (arrayList.size() > kMaxListSize)
            arrayList.clear();
    }
}
