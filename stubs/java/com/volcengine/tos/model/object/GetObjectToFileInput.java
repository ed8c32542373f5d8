/*
 * Stand-in for the object storage SDK's input of a get into a local file.
 */
package com.volcengine.tos.model.object;

public class GetObjectToFileInput {
    private final GetObjectV2Input getObjectInput;
    private final String filePath;

    public GetObjectToFileInput(GetObjectV2Input getObjectInput, String filePath) {
        this.getObjectInput = getObjectInput;
        this.filePath = filePath;
    }

    public GetObjectV2Input getGetObjectInput() {
        return getObjectInput;
    }

    public String getFilePath() {
        return filePath;
    }
}
