/*
 * Stand-in for the object storage SDK's listener of a transfer's progress.
 */
package com.volcengine.tos.comm.event;

public interface DataTransferListener {
    void dataTransferStatusChange(DataTransferStatus status);
}
