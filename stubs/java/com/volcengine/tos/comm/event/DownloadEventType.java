/*
 * Stand-in for the object storage SDK's download event kinds.
 */
package com.volcengine.tos.comm.event;

public enum DownloadEventType {
    DownloadEventDownloadPartFailed
}
