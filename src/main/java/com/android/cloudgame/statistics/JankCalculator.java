/*
 * Detects janky frames from a sliding window of the last five frame timestamps and keeps a running
 * count and total duration of them until clear() zeroes both. Callers feed each frame through
 * onFrame, then read the totals or normalize them against a report interval.
 */
package com.android.cloudgame.statistics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class JankCalculator {
    // 当前周期
    int jankTimes = 0;
    int jankDuration = 0;

    /**
     * Holds at most five timestamps, oldest first; clear() does not empty it, so the window
     * carries over from one period to the next.
     */
    ArrayList<Long> mJankTimestampList = new ArrayList<>();

    public int getJankTimes() {
        return jankTimes;
    }

    public int getJankDuration() {
        return jankDuration;
    }

    public double getStutter(long interval) {
        // Example: 300 ms of jank over a 10000 interval gives 0.03; a zero interval yields
        // Infinity or NaN, since this is double division.
        return jankDuration * 1.0 / interval;
    }

    public double getStall(long interval) {
        // Example: 3 janks over a 10000 interval gives 3 * 100.0 / 10000 = 0.03.
        return getJankTimes() * 100.0 / interval;
    }

    public void onFrame(long now) {
        mJankTimestampList.add(now);
        if (mJankTimestampList.size() > 5) {
            mJankTimestampList.remove(0);
        }

        if (mJankTimestampList.size() < 5) {
            return;
        }

        List<Long> timeCostVec = new LinkedList<>();
        long lastFrameTs = -1;
        boolean isFirstFrame = true;
        for (long timestamp : mJankTimestampList) {
            if (isFirstFrame) {
                isFirstFrame = false;
                lastFrameTs = timestamp;
                continue;
            }
            timeCostVec.add(timestamp - lastFrameTs);
            lastFrameTs = timestamp;
        }
        // Five timestamps always yield four gaps here, so this guard does not trip once the window
        // is full.
        if (timeCostVec.size() != 4) {
            return;
        }

        // A frame is a jank when it takes more than twice the average of the
        // three frames before it and longer than 84 ms.
        long sum = timeCostVec.get(0) + timeCostVec.get(1) + timeCostVec.get(2);
        float frontThreeFrameTimeAvg = sum / 3.0f;
        // Example: gaps 16, 17, 18 average 17, so a fourth gap of 100 gives 100 - 34 = 66 > 0, and
        // 100 > 84, so it counts as one jank.
        float timeDiff = timeCostVec.get(3)  - 2.0f * frontThreeFrameTimeAvg;
        if (timeDiff > 1e-6 && timeCostVec.get(3) > 84) {
            jankTimes++;
            jankDuration += timeCostVec.get(3);
        }
    }

    public void clear() {
        jankTimes = 0;
        jankDuration = 0;
    }
}
