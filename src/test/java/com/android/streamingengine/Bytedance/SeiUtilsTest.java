/*
 * Checks that SeiUtils wraps a payload in an SEI NAL unit and inserts it into an encoded frame
 * after the parameter sets and before the first slice, for H.264 and for H.265. Each expected
 * stream is built by joining the parameter sets, the hand-written SEI bytes and the slice.
 */
package com.android.streamingengine.Bytedance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class SeiUtilsTest {
    /**
     * Takes ints so that bytes above 0x7f can be written plainly; the cast keeps the low 8 bits.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] read(ByteBuffer buffer) {
        // The result must be handed back rewound to position 0.
        assertEquals(0, buffer.position());
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    /** The SEI goes after SPS and PPS, before the slice; 00 00 01 in the data is escaped. */
    @Test
    public void avcSeiGoesBeforeTheFirstSlice() {
        byte[] params = bytes(0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, 0xce);
        byte[] slice = bytes(0, 0, 1, 0x65, 0x88, 0x84);
        // The frame input is a direct buffer, which has no accessible backing array.
        ByteBuffer frame = ByteBuffer.allocateDirect(18);
        frame.put(concat(params, slice)).rewind();

        ByteBuffer out = SeiUtils.getAVCSei(ByteBuffer.wrap(bytes(0, 0, 1, 0x7b)), frame);

        // The SEI is NAL type 0x06 with payload type 5 and size 20, which is 16 UUID bytes plus 4
        // data bytes. The data's 00 00 01 gains an emulation-prevention 03, and 0x80 is the
        // trailing stop bit.
        byte[] sei = concat(bytes(0, 0, 0, 1, 0x06, 0x05, 20), SeiUtils.SEI_UUID, bytes(0, 0, 3, 1, 0x7b, 0x80));
        assertArrayEquals(concat(params, sei, slice), read(out));
        assertEquals(0, frame.position());
    }

    /** HEVC prefix SEI after VPS/SPS/PPS; a payload of 266 bytes is sized as FF 0B. */
    @Test
    public void hevcSeiGoesBeforeTheFirstSlice() {
        byte[] params = bytes(0, 0, 0, 1, 0x40, 0x01, 0x0c, 0, 0, 0, 1, 0x42, 0x01, 0x01, 0, 0, 0, 1, 0x44, 0x01, 0xc1);
        byte[] slice = bytes(0, 0, 0, 1, 0x26, 0x01, 0xaf);
        byte[] data = new byte[250];
        Arrays.fill(data, (byte) 'a');

        ByteBuffer out = SeiUtils.getHEVCSei(ByteBuffer.wrap(data), ByteBuffer.wrap(concat(params, slice)));

        // The prefix SEI header is 4E 01, then payload type 5. The size 16 + 250 = 266 is written
        // as 255 (FF) plus 11 (0B), followed by the UUID, the data and the stop bit.
        byte[] sei = concat(bytes(0, 0, 0, 1, 0x4e, 0x01, 0x05, 0xff, 0x0b), SeiUtils.SEI_UUID, data, bytes(0x80));
        assertArrayEquals(concat(params, sei, slice), read(out));
    }
}
