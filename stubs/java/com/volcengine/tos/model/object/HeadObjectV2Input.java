/*
 * Stand-in for the object storage SDK's input naming the object to download.
 */
package com.volcengine.tos.model.object;

public class HeadObjectV2Input {
    private String bucket;
    private String key;

    public HeadObjectV2Input setBucket(String bucket) {
        this.bucket = bucket;
        return this;
    }

    public HeadObjectV2Input setKey(String key) {
        this.key = key;
        return this;
    }

    public String getBucket() {
        return bucket;
    }

    public String getKey() {
        return key;
    }
}
