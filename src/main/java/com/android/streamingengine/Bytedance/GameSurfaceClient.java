/*
 * Tracks one session's remote client binder and reports its connection and death through
 * IClientStatus. The constructor reports the connection and registers the object for the binder's
 * death notification. binderDied reports the disconnect with the same session id and binder, then
 * clears mConnected.
 */
package com.android.streamingengine.Bytedance;

import android.os.IBinder;
import android.os.RemoteException;

import com.android.cloudgame.utils.log.ALogUtil;

public class GameSurfaceClient implements IBinder.DeathRecipient{
    private static final String TAG = "GameSurfaceClient";
    String mSessionId;
    public IBinder mClientCallback = null;
    public int mWidth;
    public int mHeight;
    boolean mConnected = false;
    IClientStatus mClientStatus = null;

    /**
     * mConnected becomes true only when a binder is given. onConnect fires before linkToDeath; if
     * linking throws because the client has already died, the disconnect is reported at once.
     */
    public GameSurfaceClient(String sessionId, IBinder binder, int w, int h, IClientStatus clientStatus) {
        mSessionId = sessionId;
        mClientCallback = binder;
        mWidth = w;
        mHeight = h;
        mClientStatus = clientStatus;
        if (binder != null) {
            mConnected = true;
        }
        if (clientStatus != null) {
            clientStatus.onConnect(sessionId, binder);
        }
        try {
            if (binder != null) binder.linkToDeath(this, 0);
        } catch (RemoteException e) {
            ALogUtil.e(TAG, "sessionid:" + mSessionId + e.toString());
            binderDied();
        }
    }

    public IBinder getSurfaceCallback() {
        return mClientCallback;
    }

    /**
     * Runs from the death notification, or directly from the constructor when linking fails. Both
     * paths report the stored binder, so listeners can match it to the one passed to onConnect.
     */
    @Override
    public void binderDied() {
        ALogUtil.i(TAG, "sessionid:" + mSessionId + " binderDied");
        if (mClientStatus != null) {
            mClientStatus.onDisConnect(mSessionId, mClientCallback);
        }
        mConnected = false;
    }

    public interface IClientStatus {
        void onConnect(String sessionId, IBinder binder);
        void onDisConnect(String sessionId, IBinder binder);
    }
}
