/*
 * Writes a publisher-control header, and optionally a String payload, into a caller-sized array.
 * Byte 2 carries the common header with the PUBLISHER_CONTROL kind, byte 3 carries the control
 * type and reserved bits, and the payload starts at index 4. Bytes 0–1 are never written here.
 */
package com.android.streamingengine.WebTransportEngine.Net.Header;

import com.android.cloudgame.utils.log.ALogUtil;

public class PublisherControlHeader {

    private String TAG = "PublishControlHeader";

    private final CommonHeader commonHeader;

    private final int reserved; //4bit
    private final int type; //4bit


    /**
     * The constructor takes a plain int, so callers passing these codes must convert them with
     * value(), which is only visible inside this package.
     */
    public enum PublishControlType {
        JOIN_ROOM(0),
        BIZ(7);

        private final int type;

        PublishControlType(int type) {
            this.type = type;
        }

        int value() {
            return type;
        }
    }

    public PublisherControlHeader(int type) {
        commonHeader = new CommonHeader(0, 0, CommonHeader.PayloadType.PUBLISHER_CONTROL);
        this.reserved = 0;
        this.type = type;
    }

    // array space need > 3
    public void writeToByteArray(byte[] array) {
        // Index 3 is the last header byte, so at least 4 bytes are needed. A shorter array is
        // logged and left unchanged.
        if (array.length < 4) {
            ALogUtil.e(TAG, "array size limited");
            return;
        }

        // commonHeader:  [2]
        commonHeader.writeToByteArray(array);


        // flags:  [3]
        array[3] = (byte) ((this.type & 0x0F) << 4 + (this.reserved & 0x0F));
    }

    /**
     * The header is written first, and the payload is then copied from index 4. If the array is
     * shorter than 4, the header write is skipped but array.length - 4 is negative, so the size
     * check throws even for an empty String.
     */
    public void writeData(byte[] array, String data) {
        writeToByteArray(array);

        byte[] dataByte = data.getBytes();
        if (array.length - 4 < dataByte.length) {
            throw new RuntimeException("data too long for array");
        }

        System.arraycopy(dataByte,0, array, 4, dataByte.length);
    }

}
