package com.volcengine.cloudgame.tos.cloudstorage;

import java.util.Map;

/**
 * Options stored with an uploaded object (made by ICloudStorageV2.createMeta).
 */
public interface CloudStorageMeta {
    void setCustomMeta(Map<String, String> customMeta);
}
