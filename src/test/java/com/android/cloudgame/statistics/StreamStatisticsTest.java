/*
 * Feeds StreamStatistics and JankCalculator known frame timings and checks the derived figures.
 * The first test posts frames through a main-looper Handler and reads a one-second report. The
 * second pins the jank rule with short interval sequences, including how clear() behaves.
 */
package com.android.cloudgame.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Instrumented so that System.currentTimeMillis in the code under test follows Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.android.cloudgame.statistics")
public class StreamStatisticsTest {

    @Test
    public void reportOverFramesPostedThroughHandler() {
        StreamStatistics stats = new StreamStatistics("r1", 3, new Handler(Looper.getMainLooper()));
        stats.init(3, 1280, 720);
        // Frames arrive at 0, 16, 32, 48 and 148 ms. The intervals are 16, 16, 16 and 100, giving
        // a minimum of 16, a maximum of 100 and an average of 148 / 4 = 37.
        for (long step : new long[] {0, 16, 16, 16, 100}) {
            SystemClock.sleep(step);
            stats.onCaptureFrame(2, 1280, 720);
            stats.onPushFrame(1280, 720);
            // Frames are recorded on the handler's thread, so the looper must be idled before each
            // one counts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 148 + 852 = 1000 ms, so the five frames fall in one second and give 5 fps.
        SystemClock.sleep(852);
        Map<String, Object> report = stats.getReport();
        assertEquals(5, report.get("capture_fps"));
        assertEquals(5, report.get("push_fps"));
        assertEquals(16L, report.get("capture_interval_min"));
        assertEquals(100L, report.get("push_interval_max"));
        assertEquals(37.0, (double) report.get("capture_interval_avg"), 1e-9);
        // The 100 ms gap is more than twice the 16 ms average and over 84 ms, so it counts as one
        // jank lasting 100 ms.
        assertEquals(1, report.get("capture_jank_times"));
        assertEquals(100, report.get("push_jank_duration"));
        assertEquals(0.1, (double) report.get("capture_stall_count"), 1e-9);

        // The report's clear() runs on the handler; the next period starts empty.
        shadowOf(Looper.getMainLooper()).idle();
        SystemClock.sleep(1000);
        Map<String, Object> next = stats.getReport();
        assertEquals(0, next.get("capture_fps"));
        assertFalse(next.containsKey("capture_interval_avg"));
    }

    @Test
    public void jankNeedsTwiceTheAverageAndOver84Ms() {
        // 80 ms is twice the average but not over 84 ms; 90 ms is over 84 ms but less than twice
        // 50.
        assertEquals(0, feed(16, 16, 16, 80).getJankTimes());
        assertEquals(0, feed(50, 50, 50, 90).getJankTimes());
        // clear() resets the counters but keeps the window, so the next frame is judged at once.
        JankCalculator calc = feed(16, 16, 16, 100);
        calc.clear();
        // The last fed frame was at 1 + 48 + 100 = 149, so this frame comes 300 ms later: one jank
        // of 300 ms.
        calc.onFrame(149 + 300);
        assertEquals(1, calc.getJankTimes());
        assertEquals(300, calc.getJankDuration());
    }

    private static JankCalculator feed(long... intervals) {
        JankCalculator calc = new JankCalculator();
        long t = 1;
        calc.onFrame(t);
        for (long interval : intervals) {
            t += interval;
            calc.onFrame(t);
        }
        return calc;
    }
}
