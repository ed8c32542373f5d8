/*
 * Checks how many planes LMVideoFrame has for each format code, and how setPlaneData stores
 * buffers: heap buffers are copied into direct ones, and direct buffers are kept as given.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class LMVideoFrameTest {

    @Test
    public void planeCountFollowsFormatAndUnsupportedThrows() {
        // Each pair is a format code and its expected plane count; codes 0, 4 and 10 are rejected
        // by the constructor.
        int[][] formatPlanes = {{1, 3}, {2, 2}, {3, 2}, {5, 1}, {6, 1}, {7, 1}, {8, 0}, {9, 0}};
        for (int[] fp : formatPlanes) {
            assertEquals("format " + fp[0], fp[1], new LMVideoFrame(fp[0], 1).getNumberOfPlanes());
        }
        for (int format : new int[] {0, 4, 10}) {
            assertThrows(IllegalArgumentException.class, () -> new LMVideoFrame(format, 1));
        }
    }

    @Test
    public void heapPlaneCopiedToDirectBufferAndDirectKept() {
        LMVideoFrame frame = new LMVideoFrame(1, 1);
        ByteBuffer heap = ByteBuffer.wrap(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11});
        heap.position(4).limit(10);
        frame.setPlaneData(0, heap);
        ByteBuffer plane = frame.getPlaneData(0);
        assertTrue(plane.isDirect());
        assertEquals(0, plane.position());
        // Only the six bytes between position 4 and limit 10 are copied, into a buffer starting at
        // 0, and the source is read to its limit.
        assertEquals(6, plane.remaining());
        assertEquals(4, plane.get(0));
        assertEquals(9, plane.get(5));
        assertEquals(0, heap.remaining());

        ByteBuffer direct = ByteBuffer.allocateDirect(4);
        frame.setPlaneData(2, direct);
        // An index past the three planes of format 1 must not throw here.
        frame.setPlaneData(3, ByteBuffer.allocate(1));
        assertSame(direct, frame.getPlaneData(2));
    }
}
