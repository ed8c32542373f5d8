/*
 * Stand-in for the object storage SDK's put result.
 */
package com.volcengine.tos.model.object;

public class PutObjectOutput {
    private final String etag;

    public PutObjectOutput(String etag) {
        this.etag = etag;
    }

    public String getEtag() {
        return etag;
    }
}
