/*
 * Stand-in for the object storage SDK's options stored with a put object: ACL and custom metadata.
 */
package com.volcengine.tos.model.object;

import java.util.Map;

public class ObjectMetaRequestOptions {
    private String aclType;
    private Map<String, String> customMetadata;

    public ObjectMetaRequestOptions setAclType(String aclType) {
        this.aclType = aclType;
        return this;
    }

    public ObjectMetaRequestOptions setCustomMetadata(Map<String, String> customMetadata) {
        this.customMetadata = customMetadata;
        return this;
    }

    public String getAclType() {
        return aclType;
    }

    public Map<String, String> getCustomMetadata() {
        return customMetadata;
    }
}
