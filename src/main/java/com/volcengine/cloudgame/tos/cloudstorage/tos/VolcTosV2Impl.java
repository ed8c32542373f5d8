/*
 * Implements the V2 storage contract on the TOSV2 client. The operations are a one-call download
 * to a file, a stream upload with optional ACL and custom metadata, presigned PUT and GET URLs,
 * and checkpointed multipart upload and download with progress reporting and cancellation. The
 * constructor parses the token string into mTosInfo and builds mTOSV2 once, and every request
 * targets mTosInfo's bucket. The checkpoint methods configure an input object, hand it to the
 * progress session before the transfer starts, then block on the client. The caller can later pass
 * that same input to continueUpload, continueDownload, cancelUpload or cancelDownload. Results use
 * 0 for success, -1 for a missing object (downloads only) and -2 for every other failure.
 */
package com.volcengine.cloudgame.tos.cloudstorage.tos;

import android.content.Context;
import android.util.Log;

import com.volcengine.cloudgame.cgengine.Logger;
import com.volcengine.cloudgame.tos.cloudstorage.CloudStorageMeta;
import com.volcengine.cloudgame.tos.cloudstorage.v2.CloudStorageImplV2;
import com.volcengine.cloudgame.tos.cloudstorage.v2.IDownloadSession;
import com.volcengine.cloudgame.tos.cloudstorage.v2.IProgressSession;
import com.volcengine.cloudgame.tos.cloudstorage.v2.IUploadSession;
import com.volcengine.tos.TOSV2;
import com.volcengine.tos.TOSV2ClientBuilder;
import com.volcengine.tos.TosException;
import com.volcengine.tos.comm.event.DataTransferListener;
import com.volcengine.tos.comm.event.DataTransferStatus;
import com.volcengine.tos.comm.event.DataTransferType;
import com.volcengine.tos.comm.event.DownloadEventType;
import com.volcengine.tos.comm.event.UploadEventType;
import com.volcengine.tos.model.object.CreateMultipartUploadInput;
import com.volcengine.tos.model.object.DownloadEvent;
import com.volcengine.tos.model.object.DownloadEventListener;
import com.volcengine.tos.model.object.DownloadFileInput;
import com.volcengine.tos.model.object.DownloadFileOutput;
import com.volcengine.tos.model.object.GetObjectToFileInput;
import com.volcengine.tos.model.object.GetObjectToFileOutput;
import com.volcengine.tos.model.object.GetObjectV2Input;
import com.volcengine.tos.model.object.HeadObjectV2Input;
import com.volcengine.tos.model.object.ObjectMetaRequestOptions;
import com.volcengine.tos.model.object.PutObjectBasicInput;
import com.volcengine.tos.model.object.PutObjectInput;
import com.volcengine.tos.model.object.PutObjectOutput;
import com.volcengine.tos.model.object.UploadEvent;
import com.volcengine.tos.model.object.UploadEventListener;
import com.volcengine.tos.model.object.UploadFileV2Input;
import com.volcengine.tos.model.object.UploadFileV2Output;

import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Map;

/**
 * VolcTos实现
 **/
public class VolcTosV2Impl extends CloudStorageImplV2 {
    /**
     * Parsed connection data whose bucket is used by every request in this class.
     */
    private TosInfo mTosInfo;
    /**
     * Remains null when initSelf catches a TosException; each request then fails inside its own
     * catch and returns its failure value.
     */
    private TOSV2 mTOSV2;

    public VolcTosV2Impl(Context context, String tokenInfo) {
        super(context);
        mTosInfo = new TosInfo();
        // Must run before initSelf, which reads region, endpoint, keys and token from mTosInfo.
        mTosInfo.parseInfo(tokenInfo);
        initSelf();
    }

    private void initSelf() {
        try {
            // The security token is passed as parsed, whether or not it is empty.
            mTOSV2 = new TOSV2ClientBuilder().build(mTosInfo.getRegion(), mTosInfo.getEndpoint(),
                    mTosInfo.getAk(), mTosInfo.getSk(), mTosInfo.getSecurityToken());
        } catch (TosException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean doUpload(String key, String pathToUpload) {
        return false;
    }

    /**
     * 下载数据
     * @param key 云端路径
     * @param pathToDownload 本地路径
     * @return 0 成功 -1 无此文件 -2 网络错误
     */
    @Override
    public int doDownload(String key, String pathToDownload) {
        // 0 on success, -1 when getObjectToFile returns null or the service answers 404, -2 for
        // any other TosException status and for any other failure, such as a null client.
        int ret = 0;
        Log.d("Cloud_Storage", "will get " + key + " to:" + pathToDownload);

        try {
            GetObjectV2Input getObjectV2Input = new GetObjectV2Input().
                    setBucket(mTosInfo.getBucket())
                    .setKey(key);
            // 如果 GetObjectToFileInput 方法不能满足需求，可以采用 GetObject 流式下载的方式自己写文件；
            GetObjectToFileInput input = new GetObjectToFileInput(getObjectV2Input, pathToDownload);
            // The client writes the object straight to pathToDownload, so no local stream is
            // managed here.
            GetObjectToFileOutput output = mTOSV2.getObjectToFile(input);
            if (null != output) {
                Log.d("Cloud_Storage", "getObject success meta " + output.getGetObjectBasicOutput());
            } else {
                ret = -1;
                Log.d("Cloud_Storage", "object key " + key + " not found");
            }
        } catch (Exception e) {
            if (e instanceof TosException) {
                if (404 == ((TosException) e).getStatusCode()) {
                    ret = -1;
                    Log.d("Cloud_Storage", "object key " + key + " not found");
                } else{
                    ret = -2;
                }
            } else {
                ret = -2;
            }
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public boolean doUploadV2(String key, String pathToUpload, CloudStorageMeta cloudStorageMeta) {
        // Only the catch clears this, so a missing file, a wrong meta type or a failed request all
        // give false.
        boolean success = true;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(pathToUpload);
            PutObjectBasicInput putObjectBasicInput = new PutObjectBasicInput()
                    .setBucket(mTosInfo.getBucket())
                    .setKey(key);
            // With null meta the object is uploaded without any ACL or custom metadata options.
            if (null != cloudStorageMeta) {
                ObjectMetaRequestOptions options = new ObjectMetaRequestOptions();
                // The meta must be a TosMetaOptions, such as the one createMeta returns; any other
                // type throws ClassCastException, which the catch turns into false.
                TosMetaOptions meta = (TosMetaOptions)cloudStorageMeta;
                options.setAclType(meta.mAclType);
                if (null != meta.customMeta) {
                    options.setCustomMetadata(meta.customMeta);
                }
                putObjectBasicInput.setOptions(options);
            }
            PutObjectInput putObjectInput =  new PutObjectInput()
                    .setPutObjectBasicInput(putObjectBasicInput)
                    // 将本地文件流上传到 bucket 中
                    .setContent(inputStream);
            // Sends the whole file in one request, unlike the multipart path in
            // doUploadCheckPoint.
            PutObjectOutput output = mTOSV2.putObject(putObjectInput);
            Log.d("Cloud_Storage", "success:" + output.getEtag() + ", key:" + key);
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        } finally {
            // Null when opening the local file threw, so there is nothing to close.
            if (null != inputStream) {
                try {
                    inputStream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * 创建生成Meta
     * @param acl 支持的权限参考 {@link com.volcengine.tos.comm.common.ACLType}
     * @param userMetadata 自定义Meta，如果为null则无用户定义
     * @return Meta对象
     */
    @Override
    public CloudStorageMeta createMeta(String acl, Map<String, String> userMetadata) {
        // The acl string is given to TosMetaOptions as is; userMetadata is attached only when it
        // is non-null.
        CloudStorageMeta metaWrap = new TosMetaOptions(acl);
        if (null != userMetadata) {
            metaWrap.setCustomMeta(userMetadata);
        }
        return metaWrap;
    }

    /**
     * 获取预签上传链接
     */
    @Override
    public String getPreSignUploadUrl(String path, long expire) {
        String preUrl = null;
        try {
            // expire is in seconds, so 3600 signs a URL valid for one hour; on TosException the
            // method returns null instead of a URL.
            preUrl = mTOSV2.preSignedURL("PUT", mTosInfo.getBucket(), path, Duration.ofSeconds(expire));
        } catch (TosException e){
            e.printStackTrace();
        }
        return preUrl;
    }

    /**
     * 获取预签下载链接
     */
    @Override
    public String getPreSignDownloadUrl(String path, long expire) {
        String preUrl = null;
        try {
            // Same as the upload URL but signed for GET, with null returned on TosException.
            preUrl = mTOSV2.preSignedURL("GET", mTosInfo.getBucket(), path, Duration.ofSeconds(expire));
        } catch (TosException e){
            e.printStackTrace();
        }
        return preUrl;
    }

    /**
     * 断点续传上传某个文件
     * @param path 云端路径
     * @param pathToUpload 本地路径
     * @param progressSession 进度
     * @return 0 成功 -2 网络错误
     */
    @Override
    public int doUploadCheckPoint(String path, String pathToUpload, CloudStorageMeta metaWrap, IProgressSession progressSession) {
        int ret = 0;
        boolean enableCheckpoint = true;
        Logger.d("Cloud_Storage", "doUploadCheckPoint " + pathToUpload + " to:" + path);

        try {
            final CreateMultipartUploadInput createMultipartUploadInput = new CreateMultipartUploadInput()
                    .setBucket(mTosInfo.getBucket())
                    .setKey(path);
            // Two parts are transferred concurrently, and enabling checkpoints lets a later call
            // with this same input resume the upload.
            final UploadFileV2Input uploadFileV2Input = new UploadFileV2Input()
                    .setCreateMultipartUploadInput(createMultipartUploadInput)
                    // 可以是本地磁盘上的任意相对路径或绝对路径
                    .setFilePath(pathToUpload)
                    // 是否启用断点续传，启用时，会生成断点续传记录文件
                    .setEnableCheckpoint(enableCheckpoint)
                    .setTaskNum(2);

            // On a failed part the task is cancelled through the hook; the cancel flag is true
            // only when no progress session exists, whereas cancelUpload always passes true.
            UploadEventListener uploadEventListener = new UploadEventListener() {
                @Override
                public void eventChange(UploadEvent event) {
                    if (event.getUploadEventType() == UploadEventType.UploadEventUploadPartFailed) {
                        Logger.i("Cloud_Storage", "event change, uploadPart failed: " + event.getTosException());
                        if (uploadFileV2Input.getCancelHook() != null) {
                            uploadFileV2Input.getCancelHook().cancel(progressSession == null);
                        }
                    }
                }
            };

            final DataTransferListener dataTransferListener = new DataTransferListener() {
                @Override
                public void dataTransferStatusChange(DataTransferStatus status) {
                    // Without a session there is no one to notify, but the transfer itself still
                    // proceeds.
                    if (null == progressSession) {
                        return;
                    }

                    if (status.getType() == DataTransferType.DATA_TRANSFER_STARTED) {
                    } else if (status.getType() == DataTransferType.DATA_TRANSFER_RW) {
                        // Percent is computed in long arithmetic before the cast; 5,000,000 of
                        // 20,000,000 bytes gives 25.
                        int curProgress = (int) (status.getConsumedBytes() * 100 / status.getTotalBytes());
                        progressSession.onProgressEvent(0, curProgress, status.getTotalBytes());
                    } else if (status.getType() == DataTransferType.DATA_TRANSFER_FAILED) {
                        int curProgress = (int) (status.getConsumedBytes() * 100 / status.getTotalBytes());
                        // Reports -2 on failure, the same code the method returns for a failed
                        // upload.
                        progressSession.onProgressEvent(-2, curProgress, status.getTotalBytes());
                    } else if (status.getType() == DataTransferType.DATA_TRANSFER_SUCCEED) {
                    }
                }
            };

            // The hook must be enabled before the listeners can fire or the session gets the
            // input, because the part-failure listener and cancelUpload both read getCancelHook.
            uploadFileV2Input.setCancelHook(true)
                    .setUploadEventListener(uploadEventListener)
                    .setDataTransferListener(dataTransferListener);
            if (null != progressSession) {
                ((IUploadSession) progressSession).onStartUpload(uploadFileV2Input);
            }
            // Blocks until every part has finished or the upload fails.
            final UploadFileV2Output uploadFileV2Output = mTOSV2.uploadFile(uploadFileV2Input);
            Logger.i("Cloud_Storage", "uploadFile succeed, object's etag is " + uploadFileV2Output.getEtag());
        } catch (Exception e) {
            Logger.i("Cloud_Storage", "uploadFile failed");
            // Upload does not tell a missing object apart from other failures, so every exception
            // becomes -2.
            ret = -2;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 断点续传下载某个文件
     * @param path 云端路径
     * @param pathToDownload 本地路径
     * @param progressSession 进度
     * @return 0 成功 -1 无此文件 -2 网络错误
     */
    @Override
    public int doDownloadCheckPoint(String path, String pathToDownload, IProgressSession progressSession) {
        int ret = 0;
        boolean enableCheckpoint = true;
        Logger.d("Cloud_Storage", "doDownloadCheckPoint " + path + " to:" + pathToDownload);
        try {
            // The download is described by a head request on the key, which the client uses to
            // locate the object.
            final HeadObjectV2Input headObjectV2Input = new HeadObjectV2Input().
                    setBucket(mTosInfo.getBucket()).setKey(path);
            final DownloadFileInput downloadFileInput = new DownloadFileInput()
                    .setHeadObjectV2Input(headObjectV2Input)
                    // 指定 target 下载到的本地文件路径
                    .setFilePath(pathToDownload)
                    // 是否启用断点续传，启用时，会生成断点续传记录文件
                    .setEnableCheckpoint(enableCheckpoint)
                    // 并发度
                    .setTaskNum(2);

            DownloadEventListener downloadEventListener = new DownloadEventListener() {
                @Override
                public void eventChange(DownloadEvent event) {
                    if (event.getDownloadEventType() == DownloadEventType.DownloadEventDownloadPartFailed) {
                        Logger.i("Cloud_Storage", "event change, download part failed: " + event.getTosException());
                        if (downloadFileInput.getCancelHook() != null) {
                            // Mirrors the upload listener: a failed part cancels the task, with
                            // the flag true only when there is no progress session.
                            downloadFileInput.getCancelHook().cancel(progressSession == null);
                        }
                    }
                }
            };

            final DataTransferListener dataTransferListener = new DataTransferListener() {
                @Override
                public void dataTransferStatusChange(DataTransferStatus status) {
                    if (null == progressSession) {
                        return;
                    }

                    if (status.getType() == DataTransferType.DATA_TRANSFER_STARTED) {
                    } else if (status.getType() == DataTransferType.DATA_TRANSFER_RW) {
                        // Same percentage rule as the upload path; 512 of 2048 bytes gives 25.
                        int curProgress = (int) (status.getConsumedBytes() * 100 / status.getTotalBytes());
                        progressSession.onProgressEvent(0, curProgress, status.getTotalBytes());
                    } else if (status.getType() == DataTransferType.DATA_TRANSFER_FAILED) {
                        int curProgress = (int) (status.getConsumedBytes() * 100 / status.getTotalBytes());
                        progressSession.onProgressEvent(-2, curProgress, status.getTotalBytes());
                    } else if (status.getType() == DataTransferType.DATA_TRANSFER_SUCCEED) {
                    }
                }
            };

            // Enabled before onStartDownload so that a session holding this input can cancel it
            // through cancelDownload.
            downloadFileInput.setCancelHook(true)
                    .setDownloadEventListener(downloadEventListener)
                    .setDataTransferListener(dataTransferListener);
            if (null != progressSession) {
                ((IDownloadSession) progressSession).onStartDownload(downloadFileInput);
            }
            final DownloadFileOutput output = mTOSV2.downloadFile(downloadFileInput);
            // The etag comes from the head output nested inside the download result.
            Logger.i("Cloud_Storage", "downloadFile succeed, object's etag is " + output.getOutput().getHeadObjectBasicOutput().getEtag());
        } catch (Exception e) {
            // Only a TosException with status 404 maps to -1; everything else, including a null
            // client, maps to -2.
            if (e instanceof TosException && 404 == ((TosException)e).getStatusCode()) {
                ret = -1;
            } else {
                ret = -2;
            }
            Logger.i("Cloud_Storage", "downloadFile failed with result : " + ret);
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 继续断点续传下载任务
     * @param downloadFileInput 断点续传
     * @return 0 成功 -2 网络错误
     */
    @Override
    public int continueDownload(DownloadFileInput downloadFileInput) {
        int ret = 0;
        // Expects the input that doDownloadCheckPoint passed to onStartDownload; a null input
        // returns -2 without calling the client.
        if (null != downloadFileInput) {
            try {
                // The returned output is ignored; only a thrown exception changes the result.
                mTOSV2.downloadFile(downloadFileInput);
            } catch (Exception e) {
                ret = -2;
                Logger.i("Cloud_Storage", "continue downloadFile failed");
                e.printStackTrace();
            }
        } else {
            ret = -2;
        }

        return ret;
    }

    /**
     * 继续断点续传上传任务
     * @param uploadFileV2Input 断点续传
     * @return 0 成功 -2 网络错误
     */
    @Override
    public int continueUpload(UploadFileV2Input uploadFileV2Input) {
        int ret = 0;
        // Expects the input that doUploadCheckPoint passed to onStartUpload; a null input returns
        // -2 without calling the client.
        if (null != uploadFileV2Input) {
            try {
                mTOSV2.uploadFile(uploadFileV2Input);
            } catch (Exception e) {
                ret = -2;
                Logger.i("Cloud_Storage", "continue uploadFile failed");
                e.printStackTrace();
            }
        } else {
            ret = -2;
        }
        return ret;
    }

    /**
     * 断点续传取消下载
     * @param downloadFileInput 断点续传
     */
    @Override
    public void cancelDownload(DownloadFileInput downloadFileInput) {
        // This is a no-op when the input is null or has no cancel hook, as happens with an input
        // that never had setCancelHook(true) called.
        if (null != downloadFileInput && null != downloadFileInput.getCancelHook()) {
            downloadFileInput.getCancelHook().cancel(true);
        }
    }

    /**
     * 断点续传取消上传
     * @param uploadFileV2Input 断点续传
     */
    @Override
    public void cancelUpload(UploadFileV2Input uploadFileV2Input) {
        // This is a no-op when there is no input or no hook, and otherwise it always cancels with
        // true.
        if (null != uploadFileV2Input && null != uploadFileV2Input.getCancelHook()) {
            uploadFileV2Input.getCancelHook().cancel(true);
        }
    }
}
