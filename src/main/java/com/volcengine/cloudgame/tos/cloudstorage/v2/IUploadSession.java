package com.volcengine.cloudgame.tos.cloudstorage.v2;

import com.volcengine.tos.model.object.UploadFileV2Input;

/**
 * Progress session of an upload; it keeps the input so the caller can continue or cancel the upload.
 */
public interface IUploadSession extends IProgressSession {
    void onStartUpload(UploadFileV2Input input);
}
