/*
 * Stand-in for the object storage SDK's download result.
 */
package com.volcengine.tos.model.object;

public class DownloadFileOutput {
    private final HeadObjectV2Output output;

    public DownloadFileOutput(HeadObjectV2Output output) {
        this.output = output;
    }

    public HeadObjectV2Output getOutput() {
        return output;
    }
}
