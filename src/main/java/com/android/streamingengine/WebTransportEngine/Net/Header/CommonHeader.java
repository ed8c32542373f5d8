/*
 * Packs a protocol version, a reserved field and a payload kind into the single byte at index 2
 * that the other header writers share, with the version in the top 2 bits, reserved in the next 2
 * and the payload kind in the low 4.
 */
package com.android.streamingengine.WebTransportEngine.Net.Header;

public class CommonHeader {

    public enum PayloadType {
        TRANSPORT_CONTROL(0),
        GAME_INSTRUCTION(1),
        MEDIA(2),
        STATIC(3),
        PUBLISHER_CONTROL(4);

        private final int type;

        PayloadType(int type) {
            this.type = type;
        }

        int value() {
            return this.type;
        }
    }

    int version; // 2bit
    int reserved; // 2bit
    PayloadType payloadType;  //4bit


    CommonHeader(int version, int reserved, PayloadType payloadType) {
        this.version = version;
        this.reserved = reserved;
        this.payloadType = payloadType;
    }

    // 写在 array[2]
    public void writeToByteArray(byte[] array) {
        // Nothing is masked, so each field must fit its bit width. For example, version 0,
        // reserved 0 and MEDIA give 0<<6 | 0<<4 | 2 = 0x02.
        array[2] = (byte) (this.version << 6 | this.reserved << 4 | this.payloadType.value());
    }


}
