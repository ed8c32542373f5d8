package com.volcengine.tos.comm.event;

/**
 * Stand-in for the object storage SDK's listener of a transfer's progress.
 */
public interface DataTransferListener {
    void dataTransferStatusChange(DataTransferStatus status);
}
