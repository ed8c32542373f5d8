package com.volcengine.cloudgame.tos.cloudstorage.tos;

import com.volcengine.cloudgame.tos.cloudstorage.CloudStorageMeta;

import java.util.Map;

/**
 * ACL and custom metadata of an object upload (VolcTosV2Impl.createMeta / doUploadV2).
 */
public class TosMetaOptions implements CloudStorageMeta {
    String mAclType;
    // null: no custom metadata is sent
    Map<String, String> customMeta;

    public TosMetaOptions(String acl) {
        mAclType = acl;
    }

    @Override
    public void setCustomMeta(Map<String, String> customMeta) {
        this.customMeta = customMeta;
    }
}
