/*
 * Stand-in for the object storage SDK's listener of upload events.
 */
package com.volcengine.tos.model.object;

public interface UploadEventListener {
    void eventChange(UploadEvent event);
}
