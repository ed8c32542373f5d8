package com.volcengine.tos.model.object;

/**
 * Stand-in for the object storage SDK's listener of download events.
 */
public interface DownloadEventListener {
    void eventChange(DownloadEvent event);
}
