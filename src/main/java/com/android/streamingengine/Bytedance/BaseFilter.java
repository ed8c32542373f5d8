package com.android.streamingengine.Bytedance;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.android.cloudgame.utils.log.ALogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A GL program that draws an external OES texture into a GL_TEXTURE_2D through its own
 * framebuffer. The vertex shader takes the position at attribute location 0 and the texture
 * coordinate at 1; the fragment shader samples "vTexture". Where the fragment shader has the
 * uniforms "sharpness" and "disable", setSharpen drives them. Every call runs on the GL thread
 * with the context current.
 */
public class BaseFilter {
    private static final String TAG = "BaseFilter";
    // a quad covering the target, as a triangle strip
    private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final String mVertexSource;
    private final String mFragmentSource;
    private boolean mBuilt = false;
    private int mProgram = 0;
    private int mFramebuffer = 0;
    private int mTextureLocation;
    private int mSharpnessLocation;
    private int mDisableLocation;
    private boolean mSharpen = false;
    private float mSharpness = 0;
    private final float[] mCoords = new float[8];
    private final FloatBuffer mPositionBuffer = floatBuffer(8);
    private final FloatBuffer mCoordBuffer = floatBuffer(8);

    public BaseFilter(String vertexSource, String fragmentSource) {
        mVertexSource = vertexSource;
        mFragmentSource = fragmentSource;
        mPositionBuffer.put(POSITIONS).position(0);
    }

    private static FloatBuffer floatBuffer(int count) {
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Compiles and links the program on first use. False, logged once, when the GPU rejects it.
     */
    private boolean init() {
        if (mBuilt) {
            return mProgram != 0;
        }
        mBuilt = true;
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, mVertexSource);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, mFragmentSource);
        if (vertexShader != 0 && fragmentShader != 0) {
            int program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
            if (status[0] == GLES20.GL_TRUE) {
                mProgram = program;
                mTextureLocation = GLES20.glGetUniformLocation(program, "vTexture");
                mSharpnessLocation = GLES20.glGetUniformLocation(program, "sharpness");
                mDisableLocation = GLES20.glGetUniformLocation(program, "disable");
            } else {
                ALogUtil.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
            }
        }
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return mProgram != 0;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            ALogUtil.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * enable false draws the original colours; true adds sharpness times the detail.
     */
    public void setSharpen(boolean enable, float sharpness) {
        mSharpen = enable;
        mSharpness = sharpness;
    }

    /**
     * Draws the OES texture, its coordinates mapped by texMatrix (a SurfaceTexture transform), over
     * all of outTexture, which is width x height. The framebuffer stays bound, so the caller can
     * read the result back. False when the program is not usable.
     */
    public boolean draw(int oesTexture, float[] texMatrix, int outTexture, int width, int height) {
        if (!init()) {
            return false;
        }
        if (mFramebuffer == 0) {
            int[] framebuffers = new int[1];
            GLES20.glGenFramebuffers(1, framebuffers, 0);
            mFramebuffer = framebuffers[0];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, outTexture, 0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(mProgram);

        for (int i = 0; i < 8; i += 2) {
            float s = TEXTURE_COORDS[i];
            float t = TEXTURE_COORDS[i + 1];
            mCoords[i] = texMatrix[0] * s + texMatrix[4] * t + texMatrix[12];
            mCoords[i + 1] = texMatrix[1] * s + texMatrix[5] * t + texMatrix[13];
        }
        mCoordBuffer.put(mCoords).position(0);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 0, mCoordBuffer);
        GLES20.glEnableVertexAttribArray(1);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        GLES20.glUniform1i(mTextureLocation, 0);
        if (mSharpnessLocation >= 0) {
            GLES20.glUniform1f(mSharpnessLocation, mSharpness);
        }
        if (mDisableLocation >= 0) {
            GLES20.glUniform1i(mDisableLocation, mSharpen ? 0 : 1);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(0);
        GLES20.glDisableVertexAttribArray(1);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return true;
    }

    public void release() {
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
        if (mFramebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{mFramebuffer}, 0);
            mFramebuffer = 0;
        }
        mBuilt = false;
    }
}
