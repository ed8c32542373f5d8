/*
 * Sets up EGL contexts for native video code. It creates a base context and a second context that
 * shares it. The second context is bound to a dummy pbuffer surface and made current on the thread
 * that constructs the object. Native code gets the base context as an object or as a raw handle,
 * and release frees both contexts.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import android.util.Log;

import com.bytedance.cloudgame.realx.base.CalledByNative;
import com.bytedance.cloudgame.realx.video.EglBase;

public class RealxAndroidTextureSource {

	private static final String TAG = "Llama";

	private EglBase sharedContext;

	private EglBase glContext;

	private final long nativeSource;

	/**
	 * Wraps construction so that native callers get null instead of an exception when EGL setup
	 * fails; the failure is logged.
	 */
	@CalledByNative
	public static RealxAndroidTextureSource create(long nativeSource) {
		try {
			return new RealxAndroidTextureSource(nativeSource);
		} catch (RuntimeException e) {
			Log.e(TAG, "new RealxAndroidTextureSource", e);
		}
		return null;
	}

	public RealxAndroidTextureSource(long nativeSource) {
		this.nativeSource = nativeSource;
		init();
	}

	/**
	 * The dummy pbuffer surface is created before makeCurrent. makeCurrent then binds glContext to
	 * whichever thread runs the constructor.
	 */
	private void init() {
		sharedContext = EglBase.create();
		try {
			glContext = EglBase.create(sharedContext.getEglBaseContext());
			glContext.createDummyPbufferSurface();
			glContext.makeCurrent();
		} catch (RuntimeException e) {
			// create() returns null, so the contexts made so far are released here.
			if (glContext != null) glContext.release();
			sharedContext.release();
			throw e;
		}
	}

	@CalledByNative
	public EglBase.Context getSharedContext() {
		return sharedContext.getEglBaseContext();
	}

	@CalledByNative
	public long getSharedNativeContext() {
		return sharedContext.getEglBaseContext().getNativeEglContext();
	}

	@CalledByNative
	public void release() {
		Log.i(TAG, "release()");
		releaseInternal();
	}

	/**
	 * Releases the sharing context before the context it shares from.
	 */
	private void releaseInternal() {
		glContext.release();
		sharedContext.release();
	}

}
