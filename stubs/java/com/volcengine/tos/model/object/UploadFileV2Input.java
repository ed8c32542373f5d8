/*
 * Stand-in for the object storage SDK's input of a file upload. The stand-in copies the parts one after
 * another, so the task number is not used.
 */
package com.volcengine.tos.model.object;

import com.volcengine.tos.comm.event.DataTransferListener;

public class UploadFileV2Input {
    private CreateMultipartUploadInput createMultipartUploadInput;
    private String filePath;
    private boolean enableCheckpoint;
    private CancelHook cancelHook;
    private UploadEventListener uploadEventListener;
    private DataTransferListener dataTransferListener;

    public UploadFileV2Input setCreateMultipartUploadInput(CreateMultipartUploadInput createMultipartUploadInput) {
        this.createMultipartUploadInput = createMultipartUploadInput;
        return this;
    }

    public UploadFileV2Input setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public UploadFileV2Input setEnableCheckpoint(boolean enableCheckpoint) {
        this.enableCheckpoint = enableCheckpoint;
        return this;
    }

    public UploadFileV2Input setTaskNum(int taskNum) {
        return this;
    }

    /**
     * true makes the hook at once, so it can be handed on before the upload starts.
     */
    public UploadFileV2Input setCancelHook(boolean enable) {
        this.cancelHook = enable ? new CancelHook() : null;
        return this;
    }

    public UploadFileV2Input setUploadEventListener(UploadEventListener uploadEventListener) {
        this.uploadEventListener = uploadEventListener;
        return this;
    }

    public UploadFileV2Input setDataTransferListener(DataTransferListener dataTransferListener) {
        this.dataTransferListener = dataTransferListener;
        return this;
    }

    public CreateMultipartUploadInput getCreateMultipartUploadInput() {
        return createMultipartUploadInput;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isEnableCheckpoint() {
        return enableCheckpoint;
    }

    public CancelHook getCancelHook() {
        return cancelHook;
    }

    public UploadEventListener getUploadEventListener() {
        return uploadEventListener;
    }

    public DataTransferListener getDataTransferListener() {
        return dataTransferListener;
    }
}
