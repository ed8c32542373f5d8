/*
 * Stand-in for the object storage SDK's object description: etag, size, ACL and custom metadata.
 */
package com.volcengine.tos.model.object;

import java.util.Properties;

public class ObjectMeta {
    private final String etag;
    private final long size;
    private final Properties meta;

    public ObjectMeta(String etag, long size, Properties meta) {
        this.etag = etag;
        this.size = size;
        this.meta = meta;
    }

    public String getEtag() {
        return etag;
    }

    @Override
    public String toString() {
        return "etag=" + etag + " size=" + size + " " + meta;
    }
}
