/*
 * Frames a game-instruction payload into a caller-sized array. Bytes 0–1 hold the array length
 * minus 2, byte 2 holds the common header, bytes 3–4 hold the array length minus 5, and the
 * payload starts at byte 5. Both length fields come from the array size, not the payload size, so
 * any bytes after the payload are counted but left as they were. For a 20-byte array, bytes 0–1
 * become 0x00 0x12 and bytes 3–4 become 0x00 0x0F.
 */
package com.android.streamingengine.WebTransportEngine.Net.Header;

import com.android.cloudgame.utils.log.ALogUtil;

public class InstructionHeader {

    private static String TAG = "MediaHeader";
    private final CommonHeader commonHeader;

    public InstructionHeader() {
        commonHeader = new CommonHeader(0,0, CommonHeader.PayloadType.GAME_INSTRUCTION);
    }

    // [0~1]           字节长度
    // [2]             CommonHeader
    // [3~4]           length
    // [5~]            data



    public void writeToByteArray(byte[] array, String data) {
        // An array shorter than 5 bytes cannot hold the header, so it is logged and left
        // untouched.
        if (array.length < 5) {  // 需要存Header，加上data
            ALogUtil.e(TAG, "array size limited");
            return;
        }

        // packect size
        array[0] = (byte)((array.length - 2) >> 8 & 0xff);
        array[1] = (byte)((array.length - 2) & 0xff);

        // commonHeader:  [2]
        commonHeader.writeToByteArray(array);

        array[3] = (byte)(((array.length - 5) >> 8) & 0xff);
        array[4] = (byte) ((array.length - 5) & 0xff);

        // getBytes() encodes with the platform default charset. The size check comes after the
        // header is written, so a failure leaves a partly written array.
        byte[] dataByte = data.getBytes();
        if (array.length - 5 < dataByte.length) {
            throw new RuntimeException("data too long for array");
        }

        System.arraycopy(dataByte,0, array, 5, dataByte.length);
    }

    public void writeToByteArray(byte[] array, byte[] data) {
        // Same layout as the String overload, but without its explicit size check. A payload
        // longer than the array length minus 5 makes System.arraycopy throw
        // IndexOutOfBoundsException after the header bytes are already written.
        if (array.length < 5) {  // 需要存Header，加上data
            ALogUtil.e(TAG, "array size limited");
            return;
        }

        // packect size
        array[0] = (byte)((array.length - 2) >> 8 & 0xff);
        array[1] = (byte)((array.length - 2) & 0xff);

        // commonHeader:  [2]
        commonHeader.writeToByteArray(array);

        array[3] = (byte)(((array.length - 5) >> 8) & 0xff);
        array[4] = (byte) ((array.length - 5) & 0xff);

        System.arraycopy(data,0, array, 5, data.length);
    }
}
