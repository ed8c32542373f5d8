/*
 * Stand-in for the object storage SDK's input naming the object to get.
 */
package com.volcengine.tos.model.object;

public class GetObjectV2Input {
    private String bucket;
    private String key;

    public GetObjectV2Input setBucket(String bucket) {
        this.bucket = bucket;
        return this;
    }

    public GetObjectV2Input setKey(String key) {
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
