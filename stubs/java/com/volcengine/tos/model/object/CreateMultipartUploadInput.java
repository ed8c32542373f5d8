/*
 * Stand-in for the object storage SDK's input naming the object that an upload creates.
 */
package com.volcengine.tos.model.object;

public class CreateMultipartUploadInput {
    private String bucket;
    private String key;

    public CreateMultipartUploadInput setBucket(String bucket) {
        this.bucket = bucket;
        return this;
    }

    public CreateMultipartUploadInput setKey(String key) {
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
