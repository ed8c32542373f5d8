package com.volcengine.tos.model.object;

/**
 * Stand-in for the object storage SDK's listener of upload events.
 */
public interface UploadEventListener {
    void eventChange(UploadEvent event);
}
