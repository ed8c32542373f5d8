package com.volcengine.cloudgame.tos.cloudstorage.v2;

/**
 * Progress of a checkpoint transfer.
 */
public interface IProgressSession {
    /**
     * @param code 0 for progress, -2 for a failed transfer
     * @param percent bytes done in percent of totalBytes
     */
    void onProgressEvent(int code, int percent, long totalBytes);
}
