/*
 * Turns integer capture-type codes into IFrameCapture objects and keeps static capture settings
 * shared by the whole process. selectCaptureType picks the code in three steps. The
 * debug.capture.type property overrides everything, second-generation boards map mExCaptureType to
 * a surface-texture variant, and debug.capture.container_encode set to true or 1 forces code 6.
 * getFrameCapture builds the capture for a code and falls back to factories registered with
 * setFrameCapture. releaseFrameCapture reaches only those factories, found by the stored
 * mFrameCapturerType, so that field must hold the code used at allocation.
 */
package com.android.streamingengine.StreamManager;

import android.os.SystemProperties;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.Bytedance.BytedanceFrameCapture;
import com.android.streamingengine.Bytedance.FrameCaptureNative;
import com.android.streamingengine.Bytedance.StreamingSDKCapture;
import com.android.streamingengine.Bytedance.SurfaceTexture2DCapture;
import com.android.streamingengine.Bytedance.SurfaceTextureCapture;
import com.android.streamingengine.Bytedance.SurfaceTextureEncoder;
import com.android.streamingengine.Bytedance.SurfaceTextureToYUVCapture;

import java.util.HashMap;
import java.util.Map;

public class FrameCaptureFactory {
    private static final String TAG = "FrameCaptureFactory";
    public static final int TYPE_BYTEDANCE_IMAGE = 1;
    public static final int TYPE_BYTEDANCE_TEXTURE = 2;
    public static final int TYPE_SURFACE_TEXTURE = 3;
    public static final int TYPE_SURFACE_TEXTURE_TO_YUV = 4;
    public static final int TYPE_BYTEDANCE_IMAGE_RGBA = 5;
    public static final int TYPE_NVHWCCLIENT_RGBA = 6;
    public static final int TYPE_SURFACE_TEXTURE_2D = 7;
    public static final int TYPE_SURFACE_TEXTURE_ENCODER = 8;
    public static final int TYPE_GAME_SURFACE = 9;
    public static final int TYPE_STEAMING_SDK = 10;

    public static final int FRAMETYPE_I420 = 0;
    public static final int FRAMETYPE_TEXTUREID = 1;
    public static final int FRAMETYPE_H264 = 2;


    /**
     * Read here only by releaseFrameCapture; its start value 0 is none of the TYPE_ codes.
     */
    private static int mFrameCapturerType = 0;
    /**
     * Used by selectCaptureType only when is2GenBoardCard is true: values 1, 2, 3 and 10 pick
     * codes 7, 8, 3 and 10, and any other value keeps code 4.
     */
    private static int mExCaptureType = 0;

    private static boolean mIsEnableRotation = true;

    public static void setFrameCaptureType(int nFrameCapturerType) {
        mFrameCapturerType = nFrameCapturerType;
    }

    public static int getFrameCapturerType() {
        return mFrameCapturerType;
    }

    public static void setExCaptureType(int nCaptureType) {
        mExCaptureType = nCaptureType;
    }

    public static int getExCaptureType() {
        return mExCaptureType;
    }

    public static void enableRotation(boolean is_enable){
        mIsEnableRotation = is_enable;
    }

    public static boolean IsEnableRotation(){
        return mIsEnableRotation;
    }

    /**
     * Returns null for code 2, and for any code that has neither a case nor a registered non-null
     * factory. Codes 1, 6 and 7 return getInstance objects, while codes 3, 4, 8 and 10 build a new
     * object per call. streamNode feeds only codes 3 and 4.
     */
    public static IFrameCapture getFrameCapture(int nType, String sessionId, StreamNode streamNode) {
        IFrameCapture frameCapture = null;
        switch (nType) {
            case TYPE_BYTEDANCE_IMAGE:
                frameCapture = BytedanceFrameCapture.getInstance();
                break;
            case TYPE_BYTEDANCE_TEXTURE:
                // no capture for this type
                break;
            case TYPE_SURFACE_TEXTURE:
                frameCapture = new SurfaceTextureCapture(streamNode);
                break;
            case TYPE_SURFACE_TEXTURE_2D:
                frameCapture = SurfaceTexture2DCapture.getInstance();
                break;
            case TYPE_SURFACE_TEXTURE_ENCODER:
                frameCapture = new SurfaceTextureEncoder();
                break;
            case TYPE_SURFACE_TEXTURE_TO_YUV:
                frameCapture = new SurfaceTextureToYUVCapture(streamNode);
                break;
            case TYPE_NVHWCCLIENT_RGBA:
                frameCapture = FrameCaptureNative.getInstance();
                break;
            case TYPE_STEAMING_SDK:
                frameCapture = new StreamingSDKCapture();
                break;
            default:
                // Codes without a case, such as 5 and 9, get a capture only from a factory
                // registered under them, which receives the session id.
                if (!mCaptureFactoryMap.isEmpty() && mCaptureFactoryMap.containsKey(nType)) {
                    IFactoryFrameCapture factoryFrameCapture = mCaptureFactoryMap.get(nType);
                    if (factoryFrameCapture != null) {
                        frameCapture = factoryFrameCapture.allocFrameCapture(sessionId);
                    }
                }
                break;
        }
        return frameCapture;
    }

    /**
     * Built-in captures are not released here; for example, after setFrameCaptureType(12) and
     * setFrameCapture(12, f), this calls f.releaseFrameCapture(sessionId).
     */
    public static void releaseFrameCapture(String sessionId) {
        if (!mCaptureFactoryMap.isEmpty() && mCaptureFactoryMap.containsKey(mFrameCapturerType)) {
            IFactoryFrameCapture factoryFrameCapture = mCaptureFactoryMap.get(mFrameCapturerType);
            if (factoryFrameCapture != null) {
                factoryFrameCapture.releaseFrameCapture(sessionId);
            }
        }
    }

    public interface IFactoryFrameCapture {
        IFrameCapture allocFrameCapture(String sessionId);

        void releaseFrameCapture(String sessionId);
    }

    private static Map<Integer, IFactoryFrameCapture> mCaptureFactoryMap = new HashMap<>();

    /**
     * Registering a code again replaces the earlier factory; a null factory makes getFrameCapture
     * return null for that code.
     */
    public static void setFrameCapture(int type, IFactoryFrameCapture factory) {
        mCaptureFactoryMap.put(type, factory);
    }


    /**
     * Example: with debug.capture.type unset it reads "0", so there is no override; with
     * is2GenBoardCard true and mExCaptureType 2 the type becomes 8, then 6 if
     * debug.capture.container_encode is "1". A non-numeric property makes parseInt throw
     * NumberFormatException.
     */
    public static int selectCaptureType(int captureType, boolean is2GenBoardCard) {
        int type = captureType;
        String propvalue = SystemProperties.get("debug.capture.type", "0");
        int typeprop = Integer.parseInt(propvalue);
        // A positive property value returns at once, skipping the container-encode check below.
        if (typeprop > 0) {
            type = typeprop;
            ALogUtil.i(TAG, "use property debug.capture.type=" + type);
            return type;
        } else {
            ALogUtil.i(TAG,
                    "type " + captureType +
                            " , we will use  exCaptureType:" + mExCaptureType + " is2GenBoardCard:" + is2GenBoardCard);
            if (is2GenBoardCard) {
                // Second-generation boards ignore captureType and default to code 4.
                type = TYPE_SURFACE_TEXTURE_TO_YUV;
                switch (mExCaptureType) {
                    case 1:
                        type = TYPE_SURFACE_TEXTURE_2D;
                        break;
                    case 2:
                        type = TYPE_SURFACE_TEXTURE_ENCODER;
                        break;
                    case 3:
                        type = TYPE_SURFACE_TEXTURE;
                        break;
                    case 10:
                        type = TYPE_STEAMING_SDK;
                        break;
                }
            }
        }
        String isContainer = SystemProperties.get("debug.capture.container_encode", "false");
        if("true".equals(isContainer) || "1".equals(isContainer)) {
            type = TYPE_NVHWCCLIENT_RGBA;//容器云采集类型
        }
        ALogUtil.d(TAG,"selectCaptureType captureType = " + type);
        return  type;
    }
}
