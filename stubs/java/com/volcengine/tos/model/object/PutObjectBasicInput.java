/*
 * Stand-in for the object storage SDK's input naming the object that a put creates, with its options.
 */
package com.volcengine.tos.model.object;

public class PutObjectBasicInput {
    private String bucket;
    private String key;

    public PutObjectBasicInput setBucket(String bucket) {
        this.bucket = bucket;
        return this;
    }

    public PutObjectBasicInput setKey(String key) {
        this.key = key;
        return this;
    }

    public String getBucket() {
        return bucket;
    }

    public String getKey() {
        return key;
    }

    private ObjectMetaRequestOptions options;

    public PutObjectBasicInput setOptions(ObjectMetaRequestOptions options) {
        this.options = options;
        return this;
    }

    public ObjectMetaRequestOptions getOptions() {
        return options;
    }
}
