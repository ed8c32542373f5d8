package com.volcengine.tos.comm.event;

/**
 * Stand-in for the object storage SDK's download event kinds.
 */
public enum DownloadEventType {
    DownloadEventDownloadPartFailed
}
