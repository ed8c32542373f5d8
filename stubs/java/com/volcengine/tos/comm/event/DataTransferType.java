/*
 * Stand-in for the object storage SDK's kinds of transfer progress events.
 */
package com.volcengine.tos.comm.event;

public enum DataTransferType {
    DATA_TRANSFER_STARTED,
    DATA_TRANSFER_RW,
    DATA_TRANSFER_FAILED,
    DATA_TRANSFER_SUCCEED
}
