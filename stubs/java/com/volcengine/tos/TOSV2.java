/*
 * Stand-in for the object storage SDK's second client, working on a local folder (see LocalStore). Transfers
 * run on the calling thread; a missing object throws TosException 404.
 */
package com.volcengine.tos;

import com.volcengine.tos.comm.event.DownloadEventType;
import com.volcengine.tos.comm.event.UploadEventType;
import com.volcengine.tos.model.object.CreateMultipartUploadInput;
import com.volcengine.tos.model.object.DownloadEvent;
import com.volcengine.tos.model.object.DownloadFileInput;
import com.volcengine.tos.model.object.DownloadFileOutput;
import com.volcengine.tos.model.object.GetObjectToFileInput;
import com.volcengine.tos.model.object.GetObjectToFileOutput;
import com.volcengine.tos.model.object.GetObjectV2Input;
import com.volcengine.tos.model.object.HeadObjectV2Input;
import com.volcengine.tos.model.object.HeadObjectV2Output;
import com.volcengine.tos.model.object.ObjectMetaRequestOptions;
import com.volcengine.tos.model.object.PutObjectBasicInput;
import com.volcengine.tos.model.object.PutObjectInput;
import com.volcengine.tos.model.object.PutObjectOutput;
import com.volcengine.tos.model.object.UploadEvent;
import com.volcengine.tos.model.object.UploadFileV2Input;
import com.volcengine.tos.model.object.UploadFileV2Output;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.time.Duration;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each call maps bucket and key to a file under the LocalStore root and copies or moves bytes
 * there, rather than sending requests to the storage service as the SDK does. uploadFile and
 * downloadFile both fill a side file through LocalStore.copy and move it into place only after the
 * copy succeeds.
 */
public class TOSV2 {
    private final LocalStore store;
    private final String secretKey;

    TOSV2(LocalStore store, String secretKey) {
        this.store = store;
        this.secretKey = secretKey;
    }

    public GetObjectToFileOutput getObjectToFile(GetObjectToFileInput input) {
        GetObjectV2Input get = input.getGetObjectInput();
        File object = store.existing(get.getBucket(), get.getKey());
        try {
            Files.copy(object.toPath(), new File(input.getFilePath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new TosException(-1, "cannot write " + input.getFilePath(), e);
        }
        return new GetObjectToFileOutput(store.meta(object));
    }

    public PutObjectOutput putObject(PutObjectInput input) {
        PutObjectBasicInput basic = input.getPutObjectBasicInput();
        ObjectMetaRequestOptions options = basic.getOptions();
        return new PutObjectOutput(store.put(basic.getBucket(), basic.getKey(), input.getContent(),
                options == null ? null : options.getAclType(),
                options == null ? null : options.getCustomMetadata()));
    }

    /**
     * @return the object's file: URL with the method, signing time (s), expiry (s) and the hex HMAC-SHA256,
     * keyed by the secret key, of "method\nbucket\nkey\ndate\nexpires"
     */
    public String preSignedURL(String httpMethod, String bucket, String key, Duration expires) {
        long date = System.currentTimeMillis() / 1000;
        String toSign = httpMethod + "\n" + bucket + "\n" + key + "\n" + date + "\n" + expires.getSeconds();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = LocalStore.hex(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
            // The result is a file: URI for the local object, not an HTTP(S) URL on the service as
            // the SDK returns, so it opens only where this folder can be read.
            return store.file(bucket, key).toURI() + "?method=" + httpMethod + "&date=" + date
                    + "&expires=" + expires.getSeconds() + "&signature=" + signature;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new TosException(-1, "cannot sign " + key, e);
        }
    }

    /**
     * Copies the local file into the object; with checkpoint on, a stopped upload continues where it ended.
     */
    public UploadFileV2Output uploadFile(UploadFileV2Input input) {
        CreateMultipartUploadInput target = input.getCreateMultipartUploadInput();
        File object = store.file(target.getBucket(), target.getKey());
        object.getParentFile().mkdirs();
        File part = LocalStore.beside(object, ".upload");
        // The whole file is copied in one pass on this thread, not sent as a multipart upload of
        // parts as in the SDK.
        LocalStore.copy(new File(input.getFilePath()), part, input.isEnableCheckpoint(), input.getCancelHook(),
                input.getDataTransferListener(), e -> {
                    if (input.getUploadEventListener() != null) {
                        input.getUploadEventListener().eventChange(
                                new UploadEvent(UploadEventType.UploadEventUploadPartFailed, e));
                    }
                });
        return new UploadFileV2Output(store.commit(part, object, null, null));
    }

    /**
     * Copies the object into the local file through FILE.download; with checkpoint on, a stopped download
     * continues where it ended.
     */
    public DownloadFileOutput downloadFile(DownloadFileInput input) {
        HeadObjectV2Input head = input.getHeadObjectV2Input();
        File object = store.existing(head.getBucket(), head.getKey());
        File target = new File(input.getFilePath());
        File part = new File(input.getFilePath() + ".download");
        LocalStore.copy(object, part, input.isEnableCheckpoint(), input.getCancelHook(),
                input.getDataTransferListener(), e -> {
                    if (input.getDownloadEventListener() != null) {
                        input.getDownloadEventListener().eventChange(
                                new DownloadEvent(DownloadEventType.DownloadEventDownloadPartFailed, e));
                    }
                });
        try {
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new TosException(-1, "cannot write " + target, e);
        }
        return new DownloadFileOutput(new HeadObjectV2Output(store.meta(object)));
    }
}
