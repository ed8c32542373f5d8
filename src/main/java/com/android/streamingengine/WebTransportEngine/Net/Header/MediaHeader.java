/*
 * Writes a media packet header into bytes 2–11 of an array and leaves bytes 0–1 to the caller.
 * Byte 2 is the common header and byte 3 packs fragment, priority and media type. Byte 4 is the
 * stream id, bytes 5–6 the sequence number and 7–10 the timestamp, both big-endian, and byte 11
 * the rotation. Only rotation is masked, so every other field must fit its stated width. All
 * fields are fixed at construction.
 */
package com.android.streamingengine.WebTransportEngine.Net.Header;

import com.android.cloudgame.utils.log.ALogUtil;

public class MediaHeader {
    private static String TAG = "MediaHeader";

    private final CommonHeader commonHeader;

    private final int fragment; //2bit
    private final int priority; //2bit
    private final int mediaType; //4bit


    private final int streamId; //8bit

    private int sequenceNumber = 0; //16bit
    private int timestamp = 0; //32bit

    private int rotation = 0; // 2bit


    public MediaHeader(int fragment, int priority, int mediaType, int streamId, int sequenceNumber, int timestamp, int rotation) {

        commonHeader = new CommonHeader(0, 0, CommonHeader.PayloadType.MEDIA);

        this.fragment = fragment;
        this.priority = priority;
        this.mediaType = mediaType;

        this.streamId = streamId;

        this.sequenceNumber = sequenceNumber;
        this.timestamp = timestamp;
        this.rotation = rotation;
    }

    // 写在 array[2 ~ 11]
    // array space need > 11
    public void writeToByteArray(byte[] array) {
        // Index 11 is the last byte written, so at least 12 bytes are needed. A shorter array is
        // logged and left unchanged.
        if (array.length < 12) {
            ALogUtil.e(TAG, "array size limited");
            return;
        }

        // mediaheader:  [2 ~ 11]
        commonHeader.writeToByteArray(array);

        // flags:  [3]
        array[3] = (byte) (this.fragment << 6 | this.priority << 4 | (this.mediaType));

        // streamID:  [4]
        array[4] = (byte) (this.streamId);

        // sequenceNumber:  [5 ~ 6]
        array[5] = (byte) (this.sequenceNumber >> 8);
        // Each cast to byte keeps only the low 8 bits, so a sequence number of 0x1234 becomes 0x12
        // then 0x34.
        array[6] = (byte) (this.sequenceNumber);

        // timestamp : [7 ~ 10]
        array[7] = (byte) (this.timestamp >> 24);
        array[8] = (byte) (this.timestamp >> 16);
        array[9] = (byte) (this.timestamp >> 8);
        array[10] = (byte) (this.timestamp);

        // Only the low 2 bits of rotation are kept, so a rotation of 5 is written as 1.
        array[11] = (byte) (this.rotation & 0x03);
    }
}
