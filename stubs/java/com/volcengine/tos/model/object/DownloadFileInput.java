/*
 * Stand-in for the object storage SDK's input of a file download. The stand-in copies the parts one after
 * another, so the task number is not used.
 */
package com.volcengine.tos.model.object;

import com.volcengine.tos.comm.event.DataTransferListener;

public class DownloadFileInput {
    private HeadObjectV2Input headObjectV2Input;
    private String filePath;
    private boolean enableCheckpoint;
    private CancelHook cancelHook;
    private DownloadEventListener downloadEventListener;
    private DataTransferListener dataTransferListener;

    public DownloadFileInput setHeadObjectV2Input(HeadObjectV2Input headObjectV2Input) {
        this.headObjectV2Input = headObjectV2Input;
        return this;
    }

    public DownloadFileInput setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public DownloadFileInput setEnableCheckpoint(boolean enableCheckpoint) {
        this.enableCheckpoint = enableCheckpoint;
        return this;
    }

    public DownloadFileInput setTaskNum(int taskNum) {
        return this;
    }

    /**
     * true makes the hook at once, so it can be handed on before the download starts.
     */
    public DownloadFileInput setCancelHook(boolean enable) {
        this.cancelHook = enable ? new CancelHook() : null;
        return this;
    }

    public DownloadFileInput setDownloadEventListener(DownloadEventListener downloadEventListener) {
        this.downloadEventListener = downloadEventListener;
        return this;
    }

    public DownloadFileInput setDataTransferListener(DataTransferListener dataTransferListener) {
        this.dataTransferListener = dataTransferListener;
        return this;
    }

    public HeadObjectV2Input getHeadObjectV2Input() {
        return headObjectV2Input;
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

    public DownloadEventListener getDownloadEventListener() {
        return downloadEventListener;
    }

    public DataTransferListener getDataTransferListener() {
        return dataTransferListener;
    }
}
