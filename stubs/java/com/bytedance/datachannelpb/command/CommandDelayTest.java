/*
 * Stand-in for the data-channel message library (it can't be had here): the delay-test SEI payload. The
 * event is framed as a delay-test message in MessageData's own framing, so MessageData.obtain / toJson read
 * it back as the same JSON.
 */
package com.bytedance.datachannelpb.command;

import com.bytedance.datachannelpb.MessageData;

import org.json.JSONObject;

public class CommandDelayTest {
    /** null for a null event. */
    public static byte[] wrapData(JSONObject event) {
        return event == null ? null : MessageData.frame(MessageData.KIND_DELAY_TEST, event);
    }
}
