/*
 * Stand-in for the object storage SDK's result of a get into a local file.
 */
package com.volcengine.tos.model.object;

public class GetObjectToFileOutput {
    private final ObjectMeta getObjectBasicOutput;

    public GetObjectToFileOutput(ObjectMeta getObjectBasicOutput) {
        this.getObjectBasicOutput = getObjectBasicOutput;
    }

    public ObjectMeta getGetObjectBasicOutput() {
        return getObjectBasicOutput;
    }
}
