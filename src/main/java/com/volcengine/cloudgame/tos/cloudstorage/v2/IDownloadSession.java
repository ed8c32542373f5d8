package com.volcengine.cloudgame.tos.cloudstorage.v2;

import com.volcengine.tos.model.object.DownloadFileInput;

/**
 * Progress session of a download; it keeps the input so the caller can continue or cancel the download.
 */
public interface IDownloadSession extends IProgressSession {
    void onStartDownload(DownloadFileInput input);
}
