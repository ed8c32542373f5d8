/*
 * Stand-in for the object storage SDK's first client. There is no server here: the endpoint (a file: URI
 * or a path) names a local folder, and each object is the file endpoint/bucket/key (see LocalStore).
 */
package com.volcengine.tos;

import android.util.Log;

import com.volcengine.tos.auth.StaticCredentials;
import com.volcengine.tos.model.object.GetObjectOutput;
import com.volcengine.tos.model.object.PutObjectOutput;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TOSClient {
    String region;
    StaticCredentials credentials;
    private final LocalStore store;

    public TOSClient(String endpoint, ClientOptions... options) {
        store = new LocalStore(endpoint);
        for (ClientOptions option : options) {
            option.apply(this);
        }
        Log.i("TOSClient", "store " + store.root + " region " + region
                + " ak " + (credentials == null ? null : credentials.getAccessKey()));
    }

    public PutObjectOutput putObject(String bucket, String key, InputStream content) {
        return new PutObjectOutput(store.put(bucket, key, content, null, null));
    }

    /**
     * @throws TosException 404 when the object is absent
     */
    public GetObjectOutput getObject(String bucket, String key) {
        File object = store.existing(bucket, key);
        try {
            return new GetObjectOutput(new FileInputStream(object), store.meta(object));
        } catch (IOException e) {
            throw new TosException(500, "read " + key, e);
        }
    }
}
