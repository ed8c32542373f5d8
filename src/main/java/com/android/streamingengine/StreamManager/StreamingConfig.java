/*
 * Holds the settings for one streaming session in one mutable object: a business part and an
 * engine part, each created once in the constructor, plus a long list of public encoding, network
 * and rendering fields. Callers fill the settings by writing the public fields directly, through
 * the objects returned by the getters for the two nested parts. Nothing is checked or derived
 * here. toString renders the object for logging.
 */
package com.android.streamingengine.StreamManager;

import java.util.List;

public class StreamingConfig {

    /**
     * Neither field has a setter and neither is reassigned after construction, so each getter
     * hands out the same object for the life of this config.
     */
    private EngineConfig mEngineConfig;
    private BizConfig mBizConfig;

    /**
     * Non-static inner class, so every instance is bound to an enclosing StreamingConfig; code
     * outside would need outer.new BizConfig(), though getBizConfig already supplies one.
     */
    public class BizConfig {
        public boolean mIsSupportPb;
        public String mClientSDKVersion;
        public String mPackageId;
        public String mDeepLink;
        public boolean mRemoteInitedLocation;
        public double mRemoteInitLongitude;
        public double mRemoteInitLatitude;
        public boolean mPreLauncher;
        public String mProductId;
        public String mAccountId;
        public long mGameId;
        public String mPlanId;
        /**
         * Every assignment here equals the Java default for its type, so a fresh instance has null
         * strings, false flags and zero numbers, just as with an empty constructor.
         */
        public BizConfig() {
            mIsSupportPb = false;
            mClientSDKVersion = null;
            mPackageId = null;
            mDeepLink = null;
            mRemoteInitedLocation = false;
            mRemoteInitLongitude = 0.0;
            mRemoteInitLatitude = 0.0;
            mPreLauncher = false;
            mProductId = null;
            mAccountId = null;
            mGameId = 0L;
            mPlanId = null;
        }

    }

    /**
     * Returns the live nested object, not a copy, so writes through it change this config and show
     * up in toString.
     */
    public EngineConfig getEngineConfig() {
           return mEngineConfig;
    }
    public BizConfig getBizConfig(){
           return mBizConfig;
    }

    /**
     * Building both parts here means neither getter returns null.
     */
    public StreamingConfig() {
       this.mBizConfig = new BizConfig();
       this.mEngineConfig = new EngineConfig();
    }


    /**
     * Also an inner class; its empty constructor leaves all six strings null, and it has no
     * toString, so the outer toString prints Object's default class-and-hash form for it.
     */
    public class EngineConfig {
        public String mRtcAppid;
        public String mRtcToken;  //rtc token
        public String mRoomId;
        public String mRtcDeviceId; //rtc param
        public String mRtcBussinessId;  //rtc param
        public String mPodUserid;
        public EngineConfig(){}
    }

    /**
     * Fields without an initializer take Java defaults (false, null, 0); several numeric ones
     * start at -1 instead, so 0 and -1 are distinct starting values.
     */
    public int mInitFps = 0;
    public int mInitBitrate = 0;
    public boolean mExpectFpsKbps = false;
    public int mExCaptureType = 0;
    public int mTargetMinFps = 0;  //> 0 means use min fps
    public boolean mDisablePushBlackFrame = false;
    public boolean mEnableSharpen = false;  //webrtc sharpen
    public String mSharpnessJsonStr = null;
    /**
     * These three have no initializer, so they start as false, null and null.
     */
    public boolean mFullDisplayFlag;
    public String mWebVideoCodec;
    public String mContainerEncode;
    public boolean mExpectResolution = false;
    public boolean mP2PRender = false; //是否是第二层渲染 客户端渲染
    public int mCaptureType  = FrameCaptureFactory.TYPE_SURFACE_TEXTURE_TO_YUV;
    public List<ClarityInfo> mClarityInfoList = null;  // 初始化清晰度的数据列表，默认为null
    public int mInitClarityId = -1;
    public int mMaxBitrate  = -1; //默认-1，配合清晰度 -1：默认 kbps
    public int mResolution  = -1; //分辨率，-1：默认
    public boolean mIsBTD2 = false;
    public String mVpaasConfig;
    public String mRtcAbLabel;
    public String mRtcExpectIDC;
    public String mRtcBussiness;
    public String mRTCDeviceId;
    public String mWebTransportEndPointIp;
    public String mVideoSimulcast;
    public int mWebTransportEndPointPort;
    public int mMinQP = 0;
    public int mMaxQP = 0;
    public String mVideoStandard = "";
    public int mMinBitratePer = 0;
    public int mH265BitratePer = 100;
    public int mPlayoutMinMs = -1;
    public int mPlayoutMaxMs = -1;
    public boolean mCropMode = false;
    public boolean mIsFusion = false;
    public boolean mIsBybox = false;
    public int mWebTsTimeOut = 5;
    public int mLlamaPort = -1;
    public int mInnerLlamaPort = -1;
    public String mLlamaIp;
    public String mLlamaIdcName;
    public boolean mIsBoeEnv = false;
    public String mPodId;
    public String mMediaProvider;
    public String mPodAbLabel;
    public int mCaptureReportInterval = 0;
    public boolean mBoardCard2Gen = true;
    public boolean mIsNvCard = false;
    public int mIceStartPort = -1;
    public int mIceEndPort = -1;
    public int mP2sStartPort = -1;
    public int mP2sEndPort = -1;
    public String mP2sIp = "";
    public String mEngineLogPath = "";
    public boolean mAudioInnerCapture = true;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("StreamingConfig{");
        sb.append("mEngineConfig=").append(mEngineConfig);
        sb.append(", mBizConfig=").append(mBizConfig);
        sb.append(", mInitFps=").append(mInitFps);
        sb.append(", mInitBitrate=").append(mInitBitrate);
        sb.append(", mExpectFpsKbps=").append(mExpectFpsKbps);
        sb.append(", mExCaptureType=").append(mExCaptureType);
        sb.append(", mTargetMinFps=").append(mTargetMinFps);
        sb.append(", mDisablePushBlackFrame=").append(mDisablePushBlackFrame);
        sb.append(", mEnableSharpen=").append(mEnableSharpen);
        sb.append(", mSharpnessJsonStr='").append(mSharpnessJsonStr).append('\'');
        sb.append(", mFullDisplayFlag=").append(mFullDisplayFlag);
        sb.append(", mWebVideoCodec='").append(mWebVideoCodec).append('\'');
        sb.append(", mContainerEncode='").append(mContainerEncode).append('\'');
        sb.append(", mExpectResolution=").append(mExpectResolution);
        sb.append(", mP2PRender=").append(mP2PRender);
        sb.append(", mCaptureType=").append(mCaptureType);
        sb.append(", mClarityInfoList=").append(mClarityInfoList);
        sb.append(", mInitClarityId=").append(mInitClarityId);
        sb.append(", mMaxBitrate=").append(mMaxBitrate);
        sb.append(", mResolution=").append(mResolution);
        sb.append(", mIsBTD2=").append(mIsBTD2);
        sb.append(", mVpaasConfig='").append(mVpaasConfig).append('\'');
        sb.append(", mRtcAbLabel='").append(mRtcAbLabel).append('\'');
        sb.append(", mRtcExpectIDC='").append(mRtcExpectIDC).append('\'');
        sb.append(", mRtcBussiness='").append(mRtcBussiness).append('\'');
        sb.append(", mRTCDeviceId='").append(mRTCDeviceId).append('\'');
        sb.append(", mWebTransportEndPointIp='").append(mWebTransportEndPointIp).append('\'');
        sb.append(", mWebTransportEndPointPort=").append(mWebTransportEndPointPort);
        sb.append(", mMinQP=").append(mMinQP);
        sb.append(", mMaxQP=").append(mMaxQP);
        sb.append(", mVideoStandard='").append(mVideoStandard).append('\'');
        sb.append(", mMinBitratePer=").append(mMinBitratePer);
        sb.append(", mH265BitratePer=").append(mH265BitratePer);
        sb.append(", mPlayoutMinMs=").append(mPlayoutMinMs);
        sb.append(", mPlayoutMaxMs=").append(mPlayoutMaxMs);
        sb.append(", mCropMode=").append(mCropMode);
        sb.append(", mIsFusion=").append(mIsFusion);
        sb.append(", mIsBybox=").append(mIsBybox);
        sb.append(", mWebTsTimeOut=").append(mWebTsTimeOut);
        sb.append(", mPodid='").append(mPodId).append('\'');
        sb.append(", mLlamaPort=").append(mLlamaPort);
        sb.append(", mLlamaIp='").append(mLlamaIp).append('\'');
        sb.append(", mLlamaIdcName='").append(mLlamaIdcName).append('\'');
        // The output ends after mIsBoeEnv; fields declared after it, and mVideoSimulcast and
        // mInnerLlamaPort, do not appear in this string.
        sb.append(", mIsBoeEnv=").append(mIsBoeEnv);
        sb.append('}');
        return sb.toString();
    }
}
