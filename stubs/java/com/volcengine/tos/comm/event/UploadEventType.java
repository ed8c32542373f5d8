package com.volcengine.tos.comm.event;

/**
 * Stand-in for the object storage SDK's upload event kinds.
 */
public enum UploadEventType {
    UploadEventUploadPartFailed
}
