package com.volcengine.cloudgame.tos.cloudstorage.v2;

import com.volcengine.cloudgame.tos.cloudstorage.CloudStorageMeta;
import com.volcengine.tos.model.object.DownloadFileInput;
import com.volcengine.tos.model.object.UploadFileV2Input;

import java.util.Map;

/**
 * Cloud storage client with metadata, presigned URLs and checkpoint transfers.
 */
public interface ICloudStorageV2 {
    /**
     * @return 0 on success, -1 when the key is absent, -2 on any other failure
     */
    int doDownload(String key, String localPath);

    /**
     * @param meta null for the service defaults
     */
    boolean doUploadV2(String key, String localPath, CloudStorageMeta meta);

    CloudStorageMeta createMeta(String acl, Map<String, String> userMetadata);

    String getPreSignUploadUrl(String key, long expireSec);

    String getPreSignDownloadUrl(String key, long expireSec);

    int doUploadCheckPoint(String key, String localPath, CloudStorageMeta meta, IProgressSession progressSession);

    int doDownloadCheckPoint(String key, String localPath, IProgressSession progressSession);

    int continueDownload(DownloadFileInput input);

    int continueUpload(UploadFileV2Input input);

    void cancelDownload(DownloadFileInput input);

    void cancelUpload(UploadFileV2Input input);
}
