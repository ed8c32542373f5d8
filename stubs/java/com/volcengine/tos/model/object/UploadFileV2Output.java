/*
 * Stand-in for the object storage SDK's upload result.
 */
package com.volcengine.tos.model.object;

public class UploadFileV2Output {
    private final String etag;

    public UploadFileV2Output(String etag) {
        this.etag = etag;
    }

    public String getEtag() {
        return etag;
    }
}
