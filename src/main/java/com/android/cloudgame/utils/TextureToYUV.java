package com.android.cloudgame.utils;

import com.android.cloudgame.utils.log.ALogUtil;

import java.nio.ByteBuffer;

/**
 * GPU converter from an OES texture to YUV, in the JNI library "texture_to_yuv". Every call runs on
 * the GL thread with the capture's context current. Where the library cannot be loaded the calls
 * log and convert nothing.
 */
public class TextureToYUV {
    private static final String TAG = "TextureToYUV";
    private static boolean sLoaded = false;

    static {
        try {
            System.loadLibrary("texture_to_yuv");
            sLoaded = true;
        } catch (Throwable e) {
            ALogUtil.e(TAG, "texture_to_yuv not loaded: " + e);
        }
    }

    private long mNativeContext = 0;

    /**
     * Sets up a conversion to width x height (the texture is scaled to it) for the given EGL
     * display. format 1 gives NV12 (Y plane, then interleaved U/V rows of stride bytes), any other
     * value I420 (Y, U, V planes, chroma stride stride/2). Returns the stride of a Y row in bytes,
     * which sizes the destination buffers (stride * height * 3 / 2), or 0 on failure.
     */
    public int InitContext(long eglDisplay, int width, int height, int format) {
        if (!sLoaded) {
            ALogUtil.e(TAG, "InitContext: no converter library");
            return 0;
        }
        mNativeContext = nativeInit(eglDisplay, width, height, format);
        if (mNativeContext == 0) {
            ALogUtil.e(TAG, "InitContext failed for " + width + "x" + height + " format " + format);
            return 0;
        }
        return nativeGetStride(mNativeContext);
    }

    /**
     * Converts the texture into dst, a direct buffer of stride * height * 3 / 2 bytes, top row
     * first. A sharpness above 0 sharpens the picture by that amount.
     */
    public void TextureToYUV(int textureId, ByteBuffer dst, float sharpness) {
        if (mNativeContext == 0) {
            ALogUtil.e(TAG, "TextureToYUV: no context");
            return;
        }
        if (!nativeConvert(mNativeContext, textureId, dst, sharpness)) {
            ALogUtil.e(TAG, "TextureToYUV failed for texture " + textureId);
        }
    }

    public void UninitContext() {
        if (mNativeContext != 0) {
            nativeRelease(mNativeContext);
            mNativeContext = 0;
        }
    }

    private static native long nativeInit(long eglDisplay, int width, int height, int format);

    private static native int nativeGetStride(long context);

    private static native boolean nativeConvert(long context, int textureId, ByteBuffer dst, float sharpness);

    private static native void nativeRelease(long context);
}
