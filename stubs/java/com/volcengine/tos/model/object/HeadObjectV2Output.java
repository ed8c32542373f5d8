/*
 * Stand-in for the object storage SDK's description of a downloaded object.
 */
package com.volcengine.tos.model.object;

public class HeadObjectV2Output {
    private final ObjectMeta headObjectBasicOutput;

    public HeadObjectV2Output(ObjectMeta headObjectBasicOutput) {
        this.headObjectBasicOutput = headObjectBasicOutput;
    }

    public ObjectMeta getHeadObjectBasicOutput() {
        return headObjectBasicOutput;
    }
}
