/*
 * Checks how FrameCaptureFactory.selectCaptureType combines the static ex capture type, the
 * requested capture type, the board flag and two system properties. The ex capture type is static
 * state, so it is reset after each test.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class FrameCaptureFactoryTest {
    @After
    public void resetExCaptureType() {
        FrameCaptureFactory.setExCaptureType(0);
    }

    private static int select(int exCaptureType, int captureType, boolean is2GenBoard) {
        FrameCaptureFactory.setExCaptureType(exCaptureType);
        return FrameCaptureFactory.selectCaptureType(captureType, is2GenBoard);
    }

    /** debug.capture.type wins, else the 2nd-gen board mapping, then container_encode. */
    @Test
    public void selectCaptureTypeOrder() {
        // Ex type 1 keeps type 6 off the board and maps it to 7 on it. Ex type 2 gives 8, 3 and 10
        // give themselves, and 5 falls back to the requested 4.
        assertEquals(6, select(1, 6, false));
        assertEquals(7, select(1, 6, true));
        assertEquals(8, select(2, 4, true));
        assertEquals(3, select(3, 4, true));
        assertEquals(10, select(10, 4, true));
        assertEquals(4, select(5, 6, true));

        ShadowSystemProperties.override("debug.capture.container_encode", "1");
        // With container_encode set, ex type 1 on the board gives 6 instead of the requested 4.
        assertEquals(6, select(1, 4, true));

        ShadowSystemProperties.override("debug.capture.type", "10");
        assertEquals(10, select(1, 6, true));
    }
}
