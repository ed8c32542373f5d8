/*
 * Stand-in for the object storage SDK's upload event, with the failure that caused it.
 */
package com.volcengine.tos.model.object;

import com.volcengine.tos.TosException;
import com.volcengine.tos.comm.event.UploadEventType;

public class UploadEvent {
    private final UploadEventType uploadEventType;
    private final TosException tosException;

    public UploadEvent(UploadEventType uploadEventType, TosException tosException) {
        this.uploadEventType = uploadEventType;
        this.tosException = tosException;
    }

    public UploadEventType getUploadEventType() {
        return uploadEventType;
    }

    public TosException getTosException() {
        return tosException;
    }
}
