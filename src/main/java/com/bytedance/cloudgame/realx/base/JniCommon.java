/*
 * Declares static JNI entry points that act on native handles and ByteBuffers. A call throws
 * UnsatisfiedLinkError unless a loaded native library provides it.
 */
package com.bytedance.cloudgame.realx.base;

import java.nio.ByteBuffer;

public class JniCommon {
    public static native void nativeAddRef(long nativeRef);

    public static native void nativeReleaseRef(long nativeRef);

    public static native ByteBuffer nativeAllocateByteBuffer(int size);

    public static native void nativeFreeByteBuffer(ByteBuffer byteBuffer);
}
