/*
 * Checks the exact bytes that MediaHeader, InstructionHeader and PublisherControlHeader write into
 * arrays the caller supplies, and what happens when the array is too short: the array stays all
 * zero and an error is logged. Writing "hi" into a 6-byte array throws instead.
 */
package com.android.streamingengine.WebTransportEngine.Net.Header;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.Log;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HeaderTest {

    @Test
    public void mediaHeaderBytes() {
        byte[] a = new byte[12];
        // Of the arguments, 0x12345 shows up only as its low two bytes 0x23, 0x45, and 0x01020304
        // shows up as the run 1, 2, 3, 4, most significant byte first.
        new MediaHeader(1, 2, 3, 7, 0x12345, 0x01020304, 5).writeToByteArray(a);
        assertArrayEquals(new byte[] {0, 0, 0x02, 0x63, 7, 0x23, 0x45, 1, 2, 3, 4, 1}, a);
    }

    @Test
    public void instructionAndPublisherControlBytes() {
        byte[] a = new byte[263];
        new InstructionHeader().writeToByteArray(a, "hi");
        // Only the first 8 of the 263 bytes are compared. Both string payloads in this test are
        // followed by a zero byte, and the byte-array payload below is not.
        assertArrayEquals(new byte[] {0x01, 0x05, 0x01, 0x01, 0x02, 'h', 'i', 0}, Arrays.copyOf(a, 8));
        byte[] b = new byte[6];
        new InstructionHeader().writeToByteArray(b, new byte[] {9});
        assertArrayEquals(new byte[] {0, 4, 0x01, 0, 1, 9}, b);
        byte[] c = new byte[7];
        new PublisherControlHeader(PublisherControlHeader.PublishControlType.BIZ.value()).writeData(c, "ok");
        assertArrayEquals(new byte[] {0, 0, 0x04, 0x70, 'o', 'k', 0}, c);
    }

    @Test
    public void shortArrayLoggedAndLeftUnwrittenLongDataThrows() {
        byte[] a = new byte[11];
        new MediaHeader(1, 2, 3, 7, 1, 1, 1).writeToByteArray(a);
        byte[] b = new byte[4];
        new InstructionHeader().writeToByteArray(b, "x");
        byte[] c = new byte[3];
        new PublisherControlHeader(7).writeToByteArray(c);
        assertArrayEquals(new byte[11], a);
        assertArrayEquals(new byte[4], b);
        assertArrayEquals(new byte[3], c);
        // Each of the three rejected writes above adds one ERROR entry with exactly this message.
        assertEquals(3, ShadowLog.getLogs().stream()
                .filter(l -> l.type == Log.ERROR && l.msg.equals("array size limited")).count());
        assertThrows(RuntimeException.class, () -> new InstructionHeader().writeToByteArray(new byte[6], "hi"));
    }
}
