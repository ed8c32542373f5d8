/*
 * Builds an EGL context on the default display that works without a window. The constructor
 * initializes the display, picks one 8-bit RGBA config that supports ES2 and pbuffers, and creates
 * a version 2 context, shared with another instance's context when one is given. The expected
 * order is create, then createDummyPbufferSurface, then makeCurrent on the thread that will
 * render, and finally release on that same thread. getEglBaseContext lets further instances share
 * this context or hands its raw handle to native code.
 */
package com.bytedance.cloudgame.realx.video;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * An EGL14 context (OpenGL ES 2) on the default display, optionally sharing with another one,
 * with at most one pbuffer surface. Every EGL failure throws RuntimeException.
 */
public class EglBase {
    private static final String TAG = "EglBase";

    /**
     * Wraps an EGL context so it can be handed to another EglBase or to native code.
     */
    public static class Context {
        /**
         * The wrapped context; the outer class reads it directly in create(Context) to pass it as
         * the share context.
         */
        private final EGLContext eglContext;

        Context(EGLContext eglContext) {
            this.eglContext = eglContext;
        }

        public long getNativeEglContext() {
            // Returns the context as a long handle for native code that takes a raw EGL context.
            return eglContext.getNativeHandle();
        }
    }

    private EGLDisplay eglDisplay;
    private EGLConfig eglConfig;
    private EGLContext eglContext;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public static EglBase create() {
        return new EglBase(EGL14.EGL_NO_CONTEXT);
    }

    public static EglBase create(Context shared) {
        return new EglBase(shared.eglContext);
    }

    private EglBase(EGLContext sharedContext) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        int[] version = new int[2];
        // The major version goes to version[0] and the minor to version[1]; neither is read
        // afterwards.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one matching config; a call that succeeds with zero matches still
        // counts as a failure.
        if (!EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] <= 0 || configs[0] == null) {
            throw new RuntimeException("eglChooseConfig failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        eglConfig = configs[0];
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // sharedContext is EGL_NO_CONTEXT when built by create(), so that context shares with
        // none.
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, sharedContext, contextAttributes, 0);
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public Context getEglBaseContext() {
        // Each call returns a new wrapper around the same context.
        return new Context(eglContext);
    }

    /**
     * A 1x1 pbuffer, so the context can be made current without a window.
     */
    public void createDummyPbufferSurface() {
        int[] surfaceAttributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttributes, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            // Reset before throwing, so that release does not try to destroy the failed surface.
            eglSurface = EGL14.EGL_NO_SURFACE;
            throw new RuntimeException("eglCreatePbufferSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public void makeCurrent() {
        // Before createDummyPbufferSurface runs, this binds the context with EGL_NO_SURFACE for
        // both draw and read.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /**
     * Destroys the surface and the context. The display is left initialized, since a context that
     * shares with this one may still use it.
     */
    public void release() {
        Log.i(TAG, "release");
        // Unbinds only when this context is current on the calling thread; a context current on
        // another thread isn't unbound here.
        if (eglContext.equals(EGL14.eglGetCurrentContext())) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        }
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        // Frees the calling thread's EGL state; the fields still hold their old handles
        // afterwards.
        EGL14.eglReleaseThread();
    }
}
