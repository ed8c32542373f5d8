package com.volcengine.tos.model.object;

/**
 * Stand-in for the object storage SDK's put result.
 */
public class PutObjectOutput {
    private final String etag;

    public PutObjectOutput(String etag) {
        this.etag = etag;
    }

    public String getEtag() {
        return etag;
    }
}
