package com.android.streamingengine.Bytedance;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Puts extra data into an encoded access unit (Annex-B) as one SEI NAL of type
 * user_data_unregistered: the SEI_UUID, then the data. The NAL goes before the first picture
 * slice, after any access unit delimiter and parameter sets, or in front when the unit has no
 * slice.
 */
public class SeiUtils {
    /**
     * Marks this project's SEI among user_data_unregistered messages.
     */
    public static final byte[] SEI_UUID = {
            (byte) 0xa5, 0x3c, (byte) 0x9e, 0x41, 0x7b, 0x2d, 0x4f, (byte) 0x8a,
            (byte) 0x9c, 0x61, (byte) 0xd0, (byte) 0xe2, 0x37, 0x5b, (byte) 0x84, (byte) 0xf6};
    private static final int USER_DATA_UNREGISTERED = 5;
    private static final byte[] START_CODE = {0, 0, 0, 1};
    // nal_unit_type 6 (SEI)
    private static final byte[] AVC_SEI_HEADER = {0x06};
    // nal_unit_type 39 (prefix SEI), layer 0, temporal id 0
    private static final byte[] HEVC_SEI_HEADER = {0x4e, 0x01};

    /**
     * Returns a new direct buffer (position 0, limit its length) holding buffer's access unit with
     * the SEI; the positions of both arguments stay as they are.
     */
    public static ByteBuffer getAVCSei(ByteBuffer extentData, ByteBuffer buffer) {
        return insertSei(AVC_SEI_HEADER, extentData, buffer, false);
    }

    public static ByteBuffer getHEVCSei(ByteBuffer extentData, ByteBuffer buffer) {
        return insertSei(HEVC_SEI_HEADER, extentData, buffer, true);
    }

    private static ByteBuffer insertSei(byte[] nalHeader, ByteBuffer extentData, ByteBuffer buffer, boolean hevc) {
        byte[] frame = remaining(buffer);
        byte[] data = remaining(extentData);

        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(USER_DATA_UNREGISTERED);
        // the payload size in bytes of 255 plus a last byte below 255
        int size = SEI_UUID.length + data.length;
        for (; size >= 255; size -= 255) {
            payload.write(0xff);
        }
        payload.write(size);
        payload.write(SEI_UUID, 0, SEI_UUID.length);
        payload.write(data, 0, data.length);
        // rbsp trailing bits
        payload.write(0x80);

        ByteArrayOutputStream sei = new ByteArrayOutputStream();
        sei.write(START_CODE, 0, START_CODE.length);
        sei.write(nalHeader, 0, nalHeader.length);
        // Emulation prevention: no 00 00 followed by 00..03 may occur inside the NAL.
        int zeros = 0;
        for (byte b : payload.toByteArray()) {
            if (zeros >= 2 && (b & 0xff) <= 3) {
                sei.write(3);
                zeros = 0;
            }
            sei.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        byte[] seiNal = sei.toByteArray();

        int at = firstSliceStart(frame, hevc);
        ByteBuffer out = ByteBuffer.allocateDirect(frame.length + seiNal.length);
        out.put(frame, 0, at).put(seiNal).put(frame, at, frame.length - at);
        out.flip();
        return out;
    }

    private static byte[] remaining(ByteBuffer buffer) {
        ByteBuffer copy = buffer.duplicate();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return bytes;
    }

    /**
     * Offset of the start code (3 or 4 bytes) of the first slice NAL: types 1 to 5 for AVC, 0 to 31
     * for HEVC. 0 when there is none.
     */
    private static int firstSliceStart(byte[] frame, boolean hevc) {
        for (int i = 0; i + 3 < frame.length; i++) {
            if (frame[i] != 0 || frame[i + 1] != 0 || frame[i + 2] != 1) {
                continue;
            }
            int header = frame[i + 3] & 0xff;
            int type = hevc ? (header >> 1) & 0x3f : header & 0x1f;
            if (hevc ? type < 32 : (type >= 1 && type <= 5)) {
                return i > 0 && frame[i - 1] == 0 ? i - 1 : i;
            }
            i += 2;
        }
        return 0;
    }
}
