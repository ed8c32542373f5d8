/*
 * Checks the JSON messages that InputMethod hands to its sender, and the text it passes on to the
 * delegate given to startIME.
 */
package com.volcengine.cloudgame.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputMethodTest {
    private final List<String> sent = new ArrayList<>();
    private final List<String> got = new ArrayList<>();
    private final InputMethod ime = new InputMethod(sent::add);

    @Test
    public void startSendsCreateThenShowWithTextAndCaretStopSendsDestroy() throws Exception {
        // Starting sends a create command (0) and then a show command (1). Each carries the
        // current text with the caret at its end, here 3 for "abc". stopIME then sends command 2.
        ime.startIME((uid, text) -> got.add(uid + ":" + text), "abc");
        assertEquals(2, sent.size());
        JSONObject create = new JSONObject(sent.get(0));
        JSONObject show = new JSONObject(sent.get(1));
        assertEquals(0, create.getInt("command"));
        assertEquals(1, show.getInt("command"));
        for (JSONObject o : new JSONObject[] {create, show}) {
            assertEquals("abc", o.getString("currentText"));
            assertEquals(3, o.getInt("selectionStart"));
            assertEquals(3, o.getInt("selectionEnd"));
        }
        ime.stopIME();
        assertEquals(2, new JSONObject(sent.get(2)).getInt("command"));
    }

    @Test
    public void textReachesDelegateAndMalformedDoesNot() {
        ime.startIME((uid, text) -> got.add(uid + ":" + text), "");
        // event_data holds JSON inside a string. Only a well-formed inner object with charSequence
        // reaches the delegate, as uid:text, so the u2 and u3 calls add nothing.
        ime.getIMEText("u1", "{\"event_data\":\"{\\\"charSequence\\\":\\\"hi\\\"}\"}");
        ime.getIMEText("u2", "{\"event_data\":\"not json\"}");
        ime.getIMEText("u3", "garbage");
        assertEquals(List.of("u1:hi"), got);
        assertTrue(sent.get(0).contains("\"selectionStart\":0"));
    }
}
