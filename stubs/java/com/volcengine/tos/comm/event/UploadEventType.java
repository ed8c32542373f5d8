/*
 * Stand-in for the object storage SDK's upload event kinds.
 */
package com.volcengine.tos.comm.event;

public enum UploadEventType {
    UploadEventUploadPartFailed
}
