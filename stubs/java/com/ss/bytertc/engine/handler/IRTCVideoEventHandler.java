/*
 * Stand-in for the RTC SDK (an engine that can't be had here): engine-level callbacks. Every callback is empty
 * here; a subclass overrides those it wants.
 */
package com.ss.bytertc.engine.handler;

import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.VideoFrameInfo;
import com.ss.bytertc.engine.type.FirstFrameSendState;
import com.ss.bytertc.engine.type.RtcUser;
import com.ss.bytertc.engine.utils.LogUtil;

public abstract class IRTCVideoEventHandler {
    public void onWarning(int warn) {
    }

    public void onError(int err) {
    }

    public void onNetworkTypeChanged(int type) {
    }

    public void onLoggerMessage(LogUtil.LogLevel level, String msg, Throwable throwable) {
    }

    public void onVideoFrameSendStateChanged(String roomId, RtcUser user, FirstFrameSendState state) {
    }

    public void onFirstRemoteVideoFrameDecoded(RemoteStreamKey remoteStreamKey, VideoFrameInfo frameInfo) {
    }
}
