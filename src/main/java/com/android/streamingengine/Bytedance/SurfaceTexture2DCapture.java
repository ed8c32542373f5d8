package com.android.streamingengine.Bytedance;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.android.cloudgame.utils.log.ALogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capture type 7: SurfaceTextureCapture's frames drawn through ScreenFilter, which can sharpen
 * them, into GL_TEXTURE_2D textures handed on as format 10. Each pooled frame keeps its own
 * texture, so a delivered texture is not drawn over before the next frame is delivered. The GPU
 * has finished drawing when the listener gets a frame, as 2D frames carry no fence. One instance
 * at a time: release() ends it, and getInstance() then makes a new one.
 */
public class SurfaceTexture2DCapture extends SurfaceTextureCapture {
    private static final String TAG = "SurfaceTexture2DCapture";
    private static SurfaceTexture2DCapture instance = null;

    private BaseFilter mFilter;
    private volatile boolean mEnableSharpen = false;
    private volatile float mSharpness = 0;
    private final float[] mIdentity = new float[16];

    public static SurfaceTexture2DCapture getInstance() {
        synchronized (SurfaceTexture2DCapture.class) {
            if (instance == null) {
                instance = new SurfaceTexture2DCapture();
            }
            return instance;
        }
    }

    private SurfaceTexture2DCapture() {
        super(null);
        mFrameFormat = GameVideoFrame.PixelFormat.TEXTURE_2D;
        Matrix.setIdentityM(mIdentity, 0);
    }

    /**
     * frameInfo still has the size of its texture from its last use; a new target size gets a new
     * texture.
     */
    @Override
    protected int drawFrame(FrameInfoManager.FrameInfo frameInfo) {
        if (mFilter == null) {
            mFilter = new ScreenFilter();
        }
        int texture = frameInfo.textureID;
        if (texture != 0 && (frameInfo.width != mTargetWidth || frameInfo.height != mTargetHeight)) {
            OpenGLUtils.deleteTexture(texture);
            texture = 0;
        }
        if (texture == 0) {
            texture = OpenGLUtils.createTexture2D(mTargetWidth, mTargetHeight);
        }
        mFilter.setSharpen(mEnableSharpen, mSharpness);
        mFilter.draw(mTextureIdOES, mTransform, texture, mTargetWidth, mTargetHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glFinish();
        return texture;
    }

    /**
     * The SurfaceTexture transform is already applied in drawing.
     */
    @Override
    protected float[] frameTransform() {
        return mIdentity.clone();
    }

    /**
     * parameters is JSON such as {"sharpness": 0.5}; without "sharpness" the previous value stays,
     * and null sets it to 0.
     */
    @Override
    public void enableSharpen(boolean enable, String parameters) {
        mEnableSharpen = enable;
        if (parameters == null) {
            mSharpness = 0;
        } else {
            try {
                JSONObject json = new JSONObject(parameters);
                if (json.has("sharpness") && !json.isNull("sharpness")) {
                    mSharpness = (float) json.getDouble("sharpness");
                }
            } catch (JSONException e) {
                ALogUtil.e(TAG, "enableSharpen: " + e);
            }
        }
        ALogUtil.i(TAG, "enableSharpen " + enable + " sharpness " + mSharpness);
    }

    @Override
    protected void releaseGL() {
        FrameInfoManager.FrameInfo frameInfo;
        while ((frameInfo = frameInfoManager.obtain()) != null) {
            OpenGLUtils.deleteTexture(frameInfo.textureID);
        }
        if (lastVideoFrame != null) {
            OpenGLUtils.deleteTexture(lastVideoFrame.textureID);
        }
        if (mFilter != null) {
            mFilter.release();
            mFilter = null;
        }
    }

    @Override
    public void release() {
        super.release();
        synchronized (SurfaceTexture2DCapture.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
