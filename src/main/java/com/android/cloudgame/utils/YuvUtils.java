package com.android.cloudgame.utils;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;

import com.android.cloudgame.utils.log.ALogUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * RGBA to I420 conversion (BT.601 video range) and checks on YUV frames.
 */
public class YuvUtils {
    private static final String TAG = "YuvUtils";
    /**
     * A luma sample at or below this counts as black; video-range black is 16.
     */
    private static final int BLACK_LUMA_MAX = 24;

    /**
     * Converts RGBA pixels (bytes R, G, B, A) in rows of srcWidth pixels, row padding included, to
     * I420 of dstWidth x height: a Y plane with stride dstWidth, then the U and V planes of
     * dstWidth/2 x height/2. Each chroma sample comes from the average colour of its 2x2 block.
     * invert turns the picture upside down. Both buffers are read and written from index 0.
     */
    public static void rgbaToI420(ByteBuffer rgba, int srcWidth, int height, int dstWidth, ByteBuffer i420, boolean invert) {
        int chromaWidth = dstWidth / 2;
        int chromaHeight = height / 2;
        int uOffset = dstWidth * height;
        int vOffset = uOffset + chromaWidth * chromaHeight;
        for (int y = 0; y < height; y++) {
            int row = (invert ? height - 1 - y : y) * srcWidth * 4;
            for (int x = 0; x < dstWidth; x++) {
                int p = row + x * 4;
                int r = rgba.get(p) & 0xff;
                int g = rgba.get(p + 1) & 0xff;
                int b = rgba.get(p + 2) & 0xff;
                i420.put(y * dstWidth + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
            }
        }
        for (int cy = 0; cy < chromaHeight; cy++) {
            int row0 = (invert ? height - 1 - cy * 2 : cy * 2) * srcWidth * 4;
            int row1 = (invert ? height - 2 - cy * 2 : cy * 2 + 1) * srcWidth * 4;
            for (int cx = 0; cx < chromaWidth; cx++) {
                int p0 = row0 + cx * 8;
                int p1 = row1 + cx * 8;
                int r = ((rgba.get(p0) & 0xff) + (rgba.get(p0 + 4) & 0xff) + (rgba.get(p1) & 0xff) + (rgba.get(p1 + 4) & 0xff) + 2) >> 2;
                int g = ((rgba.get(p0 + 1) & 0xff) + (rgba.get(p0 + 5) & 0xff) + (rgba.get(p1 + 1) & 0xff) + (rgba.get(p1 + 5) & 0xff) + 2) >> 2;
                int b = ((rgba.get(p0 + 2) & 0xff) + (rgba.get(p0 + 6) & 0xff) + (rgba.get(p1 + 2) & 0xff) + (rgba.get(p1 + 6) & 0xff) + 2) >> 2;
                int c = cy * chromaWidth + cx;
                i420.put(uOffset + c, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                i420.put(vOffset + c, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
            }
        }
    }

    /**
     * Converts an RGBA hardware buffer to I420 with stride equal to its width, as rgbaToI420 does.
     */
    public static void hardwareBufferToI420(HardwareBuffer hardwareBuffer, ByteBuffer i420) {
        Bitmap bitmap = readHardwareBuffer(hardwareBuffer);
        if (bitmap == null) {
            return;
        }
        ByteBuffer rgba = ByteBuffer.allocateDirect(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(rgba);
        rgbaToI420(rgba, bitmap.getRowBytes() / 4, bitmap.getHeight(), bitmap.getWidth(), i420, false);
        bitmap.recycle();
    }

    /**
     * Writes the buffer's RGBA pixels to a file, after what it holds when append is true.
     */
    public static void dumpHardwareBuffer(HardwareBuffer hardwareBuffer, String path, boolean append) {
        Bitmap bitmap = readHardwareBuffer(hardwareBuffer);
        if (bitmap == null) {
            return;
        }
        ByteBuffer rgba = ByteBuffer.allocateDirect(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(rgba);
        bitmap.recycle();
        rgba.rewind();
        try (FileChannel channel = new FileOutputStream(path, append).getChannel()) {
            channel.write(rgba);
        } catch (IOException e) {
            ALogUtil.e(TAG, "dumpHardwareBuffer " + path + " failed: " + e);
        }
    }

    /**
     * A CPU copy of the buffer in ARGB_8888 (bytes R, G, B, A in memory), or null (logged) where
     * the buffer cannot be read.
     */
    private static Bitmap readHardwareBuffer(HardwareBuffer hardwareBuffer) {
        try {
            Bitmap wrapped = Bitmap.wrapHardwareBuffer(hardwareBuffer, ColorSpace.get(ColorSpace.Named.SRGB));
            if (wrapped != null) {
                Bitmap copy = wrapped.copy(Bitmap.Config.ARGB_8888, false);
                wrapped.recycle();
                if (copy != null) {
                    return copy;
                }
            }
            ALogUtil.e(TAG, "hardware buffer " + hardwareBuffer + " cannot be read");
        } catch (Throwable e) {
            ALogUtil.e(TAG, "reading hardware buffer failed: " + e);
        }
        return null;
    }

    /**
     * True when at least ratio of the first stride * height bytes, the luma plane of an I420, NV12
     * or NV21 frame, are black. False when data holds fewer bytes. Absolute reads from index 0, so
     * direct buffers work and the position is left alone.
     */
    public static boolean isGrayFullBlack(ByteBuffer data, int stride, int height, float ratio) {
        int total = stride * height;
        if (data == null || total <= 0 || data.limit() < total) {
            return false;
        }
        int black = 0;
        for (int i = 0; i < total; i++) {
            if ((data.get(i) & 0xff) <= BLACK_LUMA_MAX) {
                black++;
            }
        }
        return black >= ratio * total;
    }
}
