/*
 * Checks that MonitorManager.inst() passes events to its reporter only after init. It does this by
 * reading the lines SdkReporterImpl logs under the SDKReporter tag.
 */
package com.volcengine.cloudgame.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MonitorManagerTest {

    @Test
    public void eventsReachReporterOnlyAfterInit() throws Exception {
        JSONObject extra = new JSONObject().put("k", "v");
        // Sent before init, so it must be dropped and not replayed later: after init the log list
        // holds the create line first and then only the second event.
        MonitorManager.inst().onEvent("m1", new JSONObject(), new JSONObject(), extra, 5L);
        assertTrue(ShadowLog.getLogsForTag("SDKReporter").isEmpty());

        MonitorManager.inst().init(RuntimeEnvironment.getApplication(), Map.of("a", "b"), new SdkReporterImpl());
        MonitorManager.inst().onEvent("m1", new JSONObject().put("c", 1), new JSONObject().put("m", 2), extra, 5L);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SDKReporter");
        assertEquals("create aid=2411", logs.get(0).msg);
        String msg = logs.get(1).msg;
        assertTrue(msg, msg.startsWith("event=m1 priority=5 aid=2411 data="));
        // The JSON after data= keeps category and metric as nested objects and puts the extra
        // fields at the top level. It also adds aid as a string and time, here 5.
        JSONObject data = new JSONObject(msg.substring(msg.indexOf("data=") + 5));
        assertEquals(1, data.getJSONObject("category").getInt("c"));
        assertEquals(2, data.getJSONObject("metric").getInt("m"));
        assertEquals("v", data.getString("k"));
        assertEquals("2411", data.getString("aid"));
        assertEquals(5L, data.getLong("time"));
    }
}
