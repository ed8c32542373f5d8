/*
 * Builds everything in the constructor, in order display, config, context and pbuffer, and returns
 * early at the first step that fails. A thread must call makeCurrent before any GL call, because
 * the static texture helpers act on whatever context is current on the calling thread. release
 * undoes the context and surface but keeps the display.
 */
package com.android.streamingengine.Bytedance;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.android.cloudgame.utils.log.ALogUtil;

/**
 * An EGL context with a 1x1 pbuffer surface for off-screen work on one thread, and the texture
 * helpers the captures use. Failures are logged; the context then stays EGL_NO_CONTEXT.
 */
public class OpenGLUtils {
    private static final String TAG = "OpenGLUtils";

    /**
     * These start as the EGL "no" values, so makeCurrent and release can still run after the
     * constructor returned early.
     */
    private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * glVersion is the OpenGL ES major version of the context, 2 or 3.
     */
    public OpenGLUtils(int glVersion) {
        try {
            mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // version[0] receives the major and version[1] the minor EGL version; they are only
            // logged.
            if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
                ALogUtil.e(TAG, "eglInitialize failed: " + EGL14.eglGetError());
                return;
            }
            // Asks for 8 bits per RGBA channel, a renderable type matching glVersion (the ES3 bit
            // for 3 or more, else ES2) and pbuffer support, because only a pbuffer surface is ever
            // made.
            int[] configAttribs = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, glVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Only one config is requested; count[0] of 0 means nothing matched even though the
            // call succeeded.
            if (!EGL14.eglChooseConfig(mEglDisplay, configAttribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                ALogUtil.e(TAG, "no EGL config for GLES " + glVersion);
                return;
            }
            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL14.EGL_NONE};
            // EGL_NO_CONTEXT as share context means this context shares no textures with any other
            // context.
            mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
            int[] surfaceAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
            // The 1x1 pbuffer only gives eglMakeCurrent a surface to bind; the captures draw into
            // textures instead.
            mEglSurface = EGL14.eglCreatePbufferSurface(mEglDisplay, configs[0], surfaceAttribs, 0);
            ALogUtil.i(TAG, "EGL " + version[0] + "." + version[1] + " context " + mEglContext + " for GLES " + glVersion);
        } catch (Throwable e) {
            ALogUtil.e(TAG, "EGL setup failed: " + e);
        }
    }

    public void makeCurrent() {
        try {
            // The same surface serves as draw and read surface; the binding holds only for the
            // calling thread.
            if (!EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
                ALogUtil.e(TAG, "eglMakeCurrent failed: " + EGL14.eglGetError());
            }
        } catch (Throwable e) {
            ALogUtil.e(TAG, "eglMakeCurrent failed: " + e);
        }
    }

    /**
     * The native EGLDisplay handle, for converters that work in the same display.
     */
    public long getNativeDisplay() {
        return mEglDisplay.getNativeHandle();
    }

    public EGLContext getEglContext() {
        return mEglContext;
    }

    /**
     * Frees the context and surface. The display stays initialised, as other contexts of the
     * process share it.
     */
    public void release() {
        try {
            // Unbinds first so the context and surface are not current when they are destroyed.
            EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (mEglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            }
            if (mEglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            }
            // Frees the EGL state EGL keeps for the calling thread.
            EGL14.eglReleaseThread();
        } catch (Throwable e) {
            ALogUtil.e(TAG, "EGL release failed: " + e);
        }
        // Reset even after a failure, so a second release skips both destroy calls.
        mEglSurface = EGL14.EGL_NO_SURFACE;
        mEglContext = EGL14.EGL_NO_CONTEXT;
    }

    /**
     * An external OES texture (for a SurfaceTexture) with linear filtering, clamped at the edges.
     */
    public static int createTextureOES() {
        return createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    /**
     * An RGBA GL_TEXTURE_2D of width x height, to render into.
     */
    public static int createTexture2D(int width, int height) {
        int texture = createTexture(GLES20.GL_TEXTURE_2D);
        // Null data allocates width x height storage without uploading pixels; its contents are
        // undefined until drawn.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // Unbinds so later GL_TEXTURE_2D calls cannot change this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return texture;
    }

    /**
     * Leaves the new texture bound to target, so the caller's next calls on that target act on it.
     */
    private static int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public static void deleteTexture(int texture) {
        // GL ignores a name of 0, so passing a texture that was never made does nothing.
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    }
}
