package com.volcengine.cloudgame.tos.cloudstorage;

import android.content.Context;

/**
 * Base of the cloud storage clients: upload a local file under a key and download a key to a local file.
 */
public abstract class CloudStorageImpl {
    /**
     * The context is not needed by the clients.
     */
    public CloudStorageImpl(Context context) {
    }

    public abstract boolean doUpload(String key, String localPath);

    /**
     * @return 0 on success, -1 when the key is absent, -2 on any other failure
     */
    public abstract int doDownload(String key, String localPath);
}
