/*
 * Checks the two SEI event generators on their own. DelayTest turns a delay-test command into one
 * event per requested frame and folds in touch check ids and app SEI info once. NetTest sends a
 * check sequence once with its timings, then -1 until a bad command stops it.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DelayNetTestTest {

    @Test
    public void delayTestFramesCountDown() throws Exception {
        DelayTest delay = new DelayTest();
        // The command asks for 3 frames, so events with frame_index 1, 2 and 3 are made, each
        // echoing the check id and interval, and then null.
        delay.offer("{\"frames\":3,\"check_id\":\"c7\"}");
        for (int i = 1; i <= 3; i++) {
            JSONObject e = delay.generateDelayTestEvent(16);
            assertEquals(0xFF, e.getInt("op_type"));
            assertEquals("c7", e.getString("check_id"));
            assertEquals(i, e.getInt("frame_index"));
            assertEquals(16, e.getLong("interval_ms"));
        }
        assertNull(delay.generateDelayTestEvent(16));
    }

    @Test
    public void touchRangeAndSeiInfoRideOnceOnMalformedCommand() throws Exception {
        DelayTest delay = new DelayTest();
        delay.offer(4);
        delay.offer(9);
        // A command that is not JSON still yields one event with an empty check_id. That event
        // carries the touch range 4 to 9 and the SEI info, and the next call gives null.
        delay.offer("not json");
        delay.setSeiInfo("s1");
        JSONObject e = delay.generateDelayTestEvent(0);
        assertEquals("", e.getString("check_id"));
        assertEquals(1, e.getInt("frame_index"));
        assertTrue(e.getBoolean("has_touch_delay"));
        assertEquals(4, e.getInt("min_check_id"));
        assertEquals(9, e.getInt("max_check_id"));
        assertEquals("s1", e.getString("sei_info"));
        assertNull(delay.generateDelayTestEvent(0));
    }

    @Test
    public void netTestSendsSeqOnceThenMinusOneUntilStopped() throws Exception {
        NetTest net = new NetTest();
        assertFalse(net.getNetTestSEI());
        net.offer("{\"check_seq\":5}");
        assertTrue(net.getNetTestSEI());
        JSONObject first = net.generateNetTestEvent(3, 4);
        assertEquals(0x100, first.getInt("op_type"));
        assertEquals(5, first.getInt("check_seq"));
        assertEquals(3, first.getLong("capture_elapse"));
        assertEquals(4, first.getLong("yuv_convert_elapse"));
        assertTrue(net.getNetTestSEI());
        JSONObject repeat = net.generateNetTestEvent(3, 4);
        // After its first event the net test keeps running but reports check_seq -1 without
        // timings.
        assertEquals(-1, repeat.getInt("check_seq"));
        assertFalse(repeat.has("capture_elapse"));
        // A non-numeric check_seq stops the net test.
        net.offer("{\"check_seq\":\"x\"}");
        assertFalse(net.getNetTestSEI());
    }
}
