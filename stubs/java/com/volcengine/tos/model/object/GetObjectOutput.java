/*
 * Stand-in for the object storage SDK's get result: the object's bytes and description.
 */
package com.volcengine.tos.model.object;

import java.io.InputStream;

public class GetObjectOutput {
    private final InputStream content;
    private final ObjectMeta objectMeta;

    public GetObjectOutput(InputStream content, ObjectMeta objectMeta) {
        this.content = content;
        this.objectMeta = objectMeta;
    }

    public InputStream getContent() {
        return content;
    }

    public ObjectMeta getObjectMeta() {
        return objectMeta;
    }
}
