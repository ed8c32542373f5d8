/*
 * Plain holder pairing a native context handle with an EGL context.
 */
package com.android.streamingengine.Bytedance;

import android.opengl.EGLContext;

public class HWDeviceContext {
    public long cuCtx;
    public EGLContext eglCtx;
}
