/*
 * Stand-in for the object storage SDK's listener of download events.
 */
package com.volcengine.tos.model.object;

public interface DownloadEventListener {
    void eventChange(DownloadEvent event);
}
