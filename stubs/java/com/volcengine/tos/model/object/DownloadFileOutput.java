package com.volcengine.tos.model.object;

/**
 * Stand-in for the object storage SDK's download result.
 */
public class DownloadFileOutput {
    private final HeadObjectV2Output output;

    public DownloadFileOutput(HeadObjectV2Output output) {
        this.output = output;
    }

    public HeadObjectV2Output getOutput() {
        return output;
    }
}
