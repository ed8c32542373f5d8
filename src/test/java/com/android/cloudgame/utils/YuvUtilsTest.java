/*
 * Pins two YuvUtils routines to exact outputs: rgbaToI420 on rows wider than the image, and
 * isGrayFullBlack's ratio test over the luma plane of a direct buffer.
 */
package com.android.cloudgame.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class YuvUtilsTest {
    /** A 4x2 image in rows of 6 pixels (2 of padding): a red 2x2 block, then a white one. */
    @Test
    public void rgbaToI420ConvertsBt601VideoRangeAndSkipsRowPadding() {
        byte[] red = {(byte) 255, 0, 0, (byte) 255};
        byte[] white = {(byte) 255, (byte) 255, (byte) 255, (byte) 255};
        byte[] green = {0, (byte) 255, 0, (byte) 255};
        ByteBuffer rgba = ByteBuffer.allocateDirect(6 * 2 * 4);
        for (int row = 0; row < 2; row++) {
            // Each row holds four image pixels followed by two green padding pixels, which must
            // not reach the output.
            rgba.put(red).put(red).put(white).put(white).put(green).put(green);
        }
        ByteBuffer i420 = ByteBuffer.allocate(4 * 2 * 3 / 2);

        YuvUtils.rgbaToI420(rgba, 6, 2, 4, i420, false);

        // The 8 Y bytes come first, 82 for red and 235 for white. Then one U byte and one V byte
        // for each 2x2 block: 90 and 240 for the red block, 128 and 128 for the white one.
        assertArrayEquals(new byte[]{82, 82, (byte) 235, (byte) 235, 82, 82, (byte) 235, (byte) 235,
                90, (byte) 128, (byte) 240, (byte) 128}, i420.array());
    }

    @Test
    public void isGrayFullBlackNeedsTheRatioOfTheLumaPlaneBlackAndReadsDirectBuffers() {
        // An 8x4 frame holds 48 bytes: 32 luma bytes followed by 16 chroma bytes.
        ByteBuffer frame = ByteBuffer.allocateDirect(8 * 4 * 3 / 2);
        for (int i = 0; i < frame.capacity(); i++) {
            // bright chroma does not count
            frame.put(i, (byte) (i < 32 ? 16 : 128));
        }
        assertTrue(YuvUtils.isGrayFullBlack(frame, 8, 4, 0.95f));

        frame.put(5, (byte) 200);
        frame.put(6, (byte) 200);
        // Two bright luma bytes leave 30 of 32 black, a ratio of 0.9375: below 0.95 but not below
        // 0.9.
        assertFalse(YuvUtils.isGrayFullBlack(frame, 8, 4, 0.95f));
        assertTrue(YuvUtils.isGrayFullBlack(frame, 8, 4, 0.9f));
        // A 16-byte buffer is too short to hold the 32-byte luma plane, so the result is false.
        assertFalse(YuvUtils.isGrayFullBlack(ByteBuffer.allocateDirect(16), 8, 4, 0.95f));
    }
}
