/*
 * Holds one video frame for the engine: either CPU pixel planes as direct ByteBuffers with
 * per-plane strides, or a GL texture with its 4x4 transform matrix and EGL context, plus size,
 * rotation, mirroring, a millisecond timestamp and a GL sync value. The constructor fixes the
 * plane array length from the pixel format, so the plane data and stride setters ignore indexes
 * beyond it. Both buffer setters route their input through convert2DirectBuffer, so plane data and
 * external data are only ever returned as direct buffers or null.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import android.opengl.EGLContext;
import android.os.Build;

import java.nio.ByteBuffer;

public class LMVideoFrame {
    final String TAG = "VideoFrame";

    private ByteBuffer[] mDataOfPlanes = null;
    private int[] mStrideOfPlanes = null;

    private EGLContext mEglContext = null;
    private long mEglContextNativeHandle = 0;
    private int mTextureID = 0;
    private float[] mTextureMatrix = null;
    private ByteBuffer mExternalDataInfo = null;
    private int mWidth = 0;
    private int mHeight = 0;

    /**
     * Defaults: the constructor replaces mPixelFormat and mBufferType, while the others keep these
     * values until a setter runs.
     */
    private int mPixelFormat = 1;
    private int mBufferType = 1;
    private int mRotation = 1;
    private boolean mMirror = false;

    // timestamp milliseconds
    private long mTimestampMs = 0;

    private int mNumberOfPlanes = 0;

    // gl sync
    private long mGlSync = 0;

    /**
     * getPlaneCountByFormat runs first, so an unsupported format throws before any field changes.
     * A format with zero planes leaves the plane arrays null and the count at 0. The 16-element
     * matrix is always allocated so that setTextureMatrix has an array to copy into.
     */
    public LMVideoFrame(int pixelFormat, int bufferType) throws IllegalArgumentException {
        try {
            int planes = getPlaneCountByFormat(pixelFormat);
            if (planes > 0) {
                mDataOfPlanes = new ByteBuffer[planes];
                mStrideOfPlanes = new int[planes];
                mNumberOfPlanes = planes;
            }
            mTextureMatrix = new float[16];

            mPixelFormat = pixelFormat;
            mBufferType = bufferType;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Maps a pixel format code to a plane count: 1 gives 3, 2 and 3 give 2, 5 to 7 give 1, and 8
     * and 9 give 0, so no plane arrays are made. Any other code throws, including 4. The starting
     * value of -1 is never returned.
     */
    public int getPlaneCountByFormat(int pixelFormat) throws IllegalArgumentException {
        int planeCount = -1;
        switch (pixelFormat) {
            case 1:
                planeCount = 3;
                break;
            case 2:
            case 3:
                planeCount = 2;
                break;
            case 5:
            case 6:
            case 7:
                planeCount = 1;
                break;
            case 8:
            case 9:
                planeCount = 0;
                break;
            default:
                throw new IllegalArgumentException("not support frame pixel format : " + pixelFormat);
        }
        return planeCount;
    }

    /**
     * Only the upper bound is checked, so a negative index throws ArrayIndexOutOfBoundsException.
     * A heap buffer is copied into a new direct buffer, and the copy moves the caller's buffer
     * position to its limit.
     */
    public void setPlaneData(int planeIndex, ByteBuffer data) {
        if (planeIndex < mDataOfPlanes.length) {
            mDataOfPlanes[planeIndex] = convert2DirectBuffer(data);
        }
    }

    public void setPlaneStride(int planeIndex, int stride) {
        if (planeIndex < mStrideOfPlanes.length) {
            mStrideOfPlanes[planeIndex] = stride;
        }
    }

    /**
     * A null context is ignored and the previous one is kept. On API 21 and later the 64-bit
     * native handle is stored. On API 17 to 20 the int handle is stored, widened to long. On older
     * versions the stored handle is left as it was.
     */
    public void setEGLContext(EGLContext context) {
        if (context == null) {
            return;
        }

        mEglContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mEglContextNativeHandle = context.getNativeHandle();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mEglContextNativeHandle = context.getHandle();
            }
        }
    }

    public void setTextureId(int textureId) {
        mTextureID = textureId;
    }

    /**
     * Copies exactly 16 values into the frame's own array. A shorter input throws, and later
     * changes to the caller's array do not reach the frame.
     */
    public void setTextureMatrix(float[] textureMatrix) {
        for (int i = 0; i < 16; i++) {
            mTextureMatrix[i] = textureMatrix[i];
        }
    }

    public void setTimeStampMs(long timeStamp) {
        mTimestampMs = timeStamp;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    public void setExternalDataInfo(ByteBuffer externalDataInfo)
    {
        mExternalDataInfo = convert2DirectBuffer(externalDataInfo);
    }

    /**
     * Set the number of planes for a video frame.
     * @param numberOfPlanes
     */
    public void setNumberOfPlanes(int numberOfPlanes) {
        // Changes only the reported count; the plane arrays keep the length the constructor gave
        // them.
        mNumberOfPlanes = numberOfPlanes;
    }


    public ByteBuffer getPlaneData(int planeIndex) {
        return mDataOfPlanes[planeIndex];
    }

    public int getPlaneStride(int planeIndex) {
        return mStrideOfPlanes[planeIndex];
    }

    /**
     * Returns the same value as getPlaneStride, since both read mStrideOfPlanes.
     */
    public int getPlaneLineSize(int planeIndex) {
        return mStrideOfPlanes[planeIndex];
    }

    public int getTextureID() { return mTextureID; }

    /**
     * Returns the internal array itself, so writes by the caller change this frame's matrix.
     */
    public float[] getTextureMatrix() {
        return mTextureMatrix;
    }

    public EGLContext getEGLContext() {
        return mEglContext;
    }

    public int getPixelFormat() {
        return mPixelFormat;
    }

    public int getBufferType() {
        return mBufferType;
    }

    public long getTimeStampMs() {
        return mTimestampMs;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getRotation() {
        return mRotation;
    }

    public boolean getMirror() {
        return mMirror;
    }

    public int getNumberOfPlanes() {
        return mNumberOfPlanes;
    }

    public ByteBuffer getExternalDataInfo()
    {
        return mExternalDataInfo;
    }

    /**
     * The sync value is kept as an opaque long and handed back unchanged by getGLSync.
     */
    public void setGLSync(long glSync) {
        mGlSync = glSync;
    }

    public long getGLSync() {
        return mGlSync;
    }

    /**
     * A direct buffer passes through uncopied and stays shared with the caller. A heap buffer has
     * its remaining bytes copied. For example, with position 4 and limit 10, a 6-byte direct
     * buffer receives bytes 4 to 9 and the source ends at position 10. Rewind then sets the copy's
     * position back to 0 so readers start at its first byte.
     */
    private ByteBuffer convert2DirectBuffer(ByteBuffer src) {
        if (null == src) {
            return null;
        } else if (src.isDirect()) {
            return src;
        } else {
            ByteBuffer directBuffer = ByteBuffer.allocateDirect(src.remaining());
            directBuffer.position(0);
            directBuffer.put(src);
            directBuffer.rewind();
            return directBuffer;
        }
    }
}
