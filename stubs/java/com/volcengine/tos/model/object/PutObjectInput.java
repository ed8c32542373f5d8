/*
 * Stand-in for the object storage SDK's put input: the object and its bytes.
 */
package com.volcengine.tos.model.object;

import java.io.InputStream;

public class PutObjectInput {
    private PutObjectBasicInput putObjectBasicInput;
    private InputStream content;

    public PutObjectInput setPutObjectBasicInput(PutObjectBasicInput putObjectBasicInput) {
        this.putObjectBasicInput = putObjectBasicInput;
        return this;
    }

    public PutObjectInput setContent(InputStream content) {
        this.content = content;
        return this;
    }

    public PutObjectBasicInput getPutObjectBasicInput() {
        return putObjectBasicInput;
    }

    public InputStream getContent() {
        return content;
    }
}
