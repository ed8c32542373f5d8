/*
 * Holds the access keys, bucket, endpoint, region and security token of the object storage.
 * parseInfo fills all six fields from one JSON string, and the getters return whatever the last
 * successful parse stored.
 */
package com.volcengine.cloudgame.tos.cloudstorage.tos;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keys and place of the object storage, read from the "config" object of the storage JSON, which
 * CloudStorageFactory hands in. A missing key reads as "".
 */
public class TosInfo {
    private String mAk = "";
    private String mSk = "";
    private String mBucket = "";
    private String mEndpoint = "";
    private String mRegion = "";
    private String mSecurityToken = "";

    public void parseInfo(String tokenInfo) {
        try {
            JSONObject json = new JSONObject(tokenInfo);
            // optString never throws, so a config with only some keys still parses; each absent
            // key overwrites the field with "".
            mAk = json.optString("ak");
            mSk = json.optString("sk");
            mBucket = json.optString("bucket");
            mEndpoint = json.optString("endpoint");
            mRegion = json.optString("region");
            mSecurityToken = json.optString("securityToken");
        } catch (JSONException e) {
            Log.e("Cloud_Storage", "parseInfo failed " + e);
        }
    }

    public String getAk() {
        return mAk;
    }

    public String getSk() {
        return mSk;
    }

    public String getBucket() {
        return mBucket;
    }

    public String getEndpoint() {
        return mEndpoint;
    }

    public String getRegion() {
        return mRegion;
    }

    public String getSecurityToken() {
        return mSecurityToken;
    }
}
