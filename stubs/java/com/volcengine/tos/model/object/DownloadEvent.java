/*
 * Stand-in for the object storage SDK's download event, with the failure that caused it.
 */
package com.volcengine.tos.model.object;

import com.volcengine.tos.TosException;
import com.volcengine.tos.comm.event.DownloadEventType;

public class DownloadEvent {
    private final DownloadEventType downloadEventType;
    private final TosException tosException;

    public DownloadEvent(DownloadEventType downloadEventType, TosException tosException) {
        this.downloadEventType = downloadEventType;
        this.tosException = tosException;
    }

    public DownloadEventType getDownloadEventType() {
        return downloadEventType;
    }

    public TosException getTosException() {
        return tosException;
    }
}
