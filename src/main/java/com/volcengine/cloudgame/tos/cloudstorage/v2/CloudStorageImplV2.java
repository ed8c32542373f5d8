/*
 * Combines CloudStorageImpl and ICloudStorageV2. Both declare the same doDownload, so a subclass
 * satisfies both with one method.
 */
package com.volcengine.cloudgame.tos.cloudstorage.v2;

import android.content.Context;

import com.volcengine.cloudgame.tos.cloudstorage.CloudStorageImpl;

/**
 * Base of the V2 storage clients.
 */
public abstract class CloudStorageImplV2 extends CloudStorageImpl implements ICloudStorageV2 {
    public CloudStorageImplV2(Context context) {
        super(context);
    }
}
