/*
 * Drives MonitorCaptureVideoHelper the way a stream node does: it sets a report interval, creates
 * per-room StreamStatistics, feeds capture frames and updates link info. The tests then read each
 * capture report back from the JSON the reporter logs under the tag SDKReporter. Time moves only
 * when a test sleeps Robolectric's clock and idles the helper's own looper, so each report fires
 * at an exact, predictable moment.
 */
package com.android.cloudgame.Monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.android.cloudgame.statistics.StreamStatistics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Capture statistics reported by MonitorCaptureVideoHelper, driven as StreamNode drives it. */
// Instrumented so that System.currentTimeMillis in the helper and the statistics follows Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.android.cloudgame.Monitor", "com.android.cloudgame.statistics"})
public class CaptureReportTest {
    // The helper is a shared singleton, so each test uses its own room ids and reports() filters
    // by room.
    final MonitorCaptureVideoHelper helper = MonitorCaptureVideoHelper.getInstance();

    /** Moves the clock on and lets the helper's thread run what fell due. */
    static void pass(long ms) {
        SystemClock.sleep(ms);
        // Only the looper of the thread named MonitorCaptureVideoHelper is idled; work queued on
        // other loopers stays pending.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("MonitorCaptureVideoHelper")) {
                shadowOf(looper).idle();
            }
        }
    }

    /** The metrics of the room's capture reports, oldest first. */
    static List<JSONObject> reports(String room) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDKReporter")) {
            if (item.msg.startsWith("event=" + MonitorConstant.EVENT_CAPTURE_STATISTICS + " ")) {
                // The event's JSON starts six characters after " data=", that is, past the marker
                // itself; only its metric object is kept.
                JSONObject metric = new JSONObject(item.msg.substring(item.msg.indexOf(" data=") + 6)).getJSONObject("metric");
                if (room.equals(metric.getString("capture_room_id"))) {
                    found.add(metric);
                }
            }
        }
        return found;
    }

    @Test
    public void reportEveryIntervalWithLastStreamInfo() throws Exception {
        helper.setCaptureReportInterval(1000);
        StreamStatistics stats = helper.createStreamStatistics("r1", 4);
        // Thirty frames 33 ms apart bring the clock to 990 ms.
        for (int i = 0; i < 30; i++) {
            stats.onCaptureFrame(2, 64, 32);
            pass(33);
        }
        // Set at 990 ms, just before the first report is due, so that report must carry these link
        // values.
        helper.updateStreamInfo(40, 0.25, true);
        // The extra 10 ms reaches 1000 ms, the first report; the next pass reaches the second
        // report at 2000 ms.
        pass(10);
        pass(1000);
        List<JSONObject> r = reports("r1");
        assertEquals(2, r.size());
        JSONObject first = r.get(0);
        // Type 4 comes from createStreamStatistics, 30 fps from the frame count, 64 from the frame
        // width, and the rest from updateStreamInfo.
        assertEquals("4 30 64 40 0.25 true", first.getInt("capture_type") + " " + first.getInt("capture_fps") + " "
                + first.getInt("capture_width") + " " + first.getInt("rtt") + " " + first.getDouble("video_loss_rate")
                + " " + first.getBoolean("psnr_on"));
        // The period after a report starts empty.
        assertEquals(0, r.get(1).getInt("capture_fps"));
    }

    @Test
    public void eachSetRestartsThePeriodAndZeroStops() throws Exception {
        helper.setCaptureReportInterval(1000);
        helper.createStreamStatistics("a", 4);
        pass(600);
        // A second room's node sets the interval again.
        helper.setCaptureReportInterval(1000);
        helper.createStreamStatistics("b", 6);
        pass(600);
        // At 1200 ms, room a has not reported, although it would have at 1000 ms if the period had
        // not been restarted.
        assertTrue(reports("a").isEmpty());
        pass(400);
        assertEquals(1, reports("a").size());
        assertEquals(1, reports("b").size());
        // An interval of 0 stops all reporting, so five more seconds add no report.
        helper.setCaptureReportInterval(0);
        pass(5000);
        assertEquals(1, reports("a").size());
    }
}
