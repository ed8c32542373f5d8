/*
 * Moves whole objects between a local file path and one bucket through the TOS client. The
 * constructor parses the token string into mTosInfo and then builds mTOSClient from it, so both
 * fields are set before any transfer. doUpload streams the local file into putObject and reports a
 * boolean. doDownload copies the object's content stream into the local file and returns an int
 * code. Failures are caught and logged, never thrown to the caller; if client construction failed,
 * mTOSClient is null and each transfer ends in its catch block.
 */
package com.volcengine.cloudgame.tos.cloudstorage.tos;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.volcengine.cloudgame.tos.cloudstorage.CloudStorageImpl;
import com.volcengine.tos.ClientOptions;
import com.volcengine.tos.TOSClient;
import com.volcengine.tos.TosException;
import com.volcengine.tos.auth.StaticCredentials;
import com.volcengine.tos.model.object.GetObjectOutput;
import com.volcengine.tos.model.object.PutObjectOutput;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * VolcTos实现
 **/
public class VolcTosImpl extends CloudStorageImpl {
    /**
     * Parsed connection data (keys, token, endpoint, region, bucket) that the constructor and
     * every request read.
     */
    private TosInfo mTosInfo;
    /**
     * Remains null when initSelf catches a TosException.
     */
    private TOSClient mTOSClient;

    public VolcTosImpl(Context context, String tokenInfo) {
        super(context);
        mTosInfo = new TosInfo();
        // Parsing must come before initSelf, because the credentials, endpoint and region are all
        // read from mTosInfo.
        mTosInfo.parseInfo(tokenInfo);
        initSelf();
    }

    private void initSelf() {
        try {
            StaticCredentials credentials;
            // 有 securityToken 时使用临时凭证
            if (!TextUtils.isEmpty(mTosInfo.getSecurityToken())) {
                credentials = new StaticCredentials(mTosInfo.getAk(), mTosInfo.getSk())
                        .withSecurityToken(mTosInfo.getSecurityToken());
            } else {
                credentials = new StaticCredentials(mTosInfo.getAk(), mTosInfo.getSk());
            }

            // Built once per instance; every later request reuses this client and its credentials.
            mTOSClient = new TOSClient(mTosInfo.getEndpoint(), ClientOptions.withRegion(mTosInfo.getRegion()), ClientOptions.withCredentials(credentials));
        } catch (TosException e) {
            // The error is only printed, so the constructor still returns normally with no client.
            e.printStackTrace();
        }
    }

    @Override
    public boolean doUpload(String key, String pathToUpload) {
        // Starts true and only the catch clears it, so any exception from opening the file, the
        // request or a null client yields false.
        boolean success = true;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(pathToUpload);
            PutObjectOutput output = mTOSClient.putObject(mTosInfo.getBucket(), key, inputStream);
            Log.d("Cloud_Storage", "success:" + output.getEtag() + ", key:" + key);
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        } finally {
            // Null when the FileInputStream constructor threw, for example because the local path
            // does not exist.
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

    @Override
    public int doDownload(String key, String pathToDownload) {
        // 0 on success, -1 when the object is absent (null output or HTTP 404), -2 for other
        // TosException status codes and for any other failure, such as a local file error.
        int ret = 0;
        Log.d("Cloud_Storage", "will get " + key + " to:" + pathToDownload);
        FileOutputStream fos = null;
        InputStream stream = null;

        try {
            GetObjectOutput output = mTOSClient.getObject(mTosInfo.getBucket(), key);
            if (null != output) {
                // The local file is opened only after the object was returned, so a 404 thrown by
                // getObject leaves any existing file at that path untouched.
                fos = new FileOutputStream(pathToDownload);
                int len = 0;
                int total = 0;
                byte[] buffer = new byte[4096];
                stream = output.getContent();

                // Copies in 4096-byte chunks until read reports end of stream; a 10000-byte object
                // arrives as 4096, 4096 and 1808, giving total 10000.
                while ((len = stream.read(buffer)) > 0){
                    total += len;
                    fos.write(buffer, 0, len);
                }
                Log.d("Cloud_Storage", "object's size " + total + ", meta " + output.getObjectMeta());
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
        } finally {
            // Flushed and closed in separate try blocks, so a flush error still lets close run.
            if (null != fos) {
                try {
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The object's content stream holds the connection until it is closed.
            if (null != stream) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }
}
