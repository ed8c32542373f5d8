package com.volcengine.cloudgame.tos.cloudstorage;

import android.content.Context;

import com.volcengine.cloudgame.cgengine.Logger;
import com.volcengine.cloudgame.tos.cloudstorage.tos.VolcTosV2Impl;
import com.volcengine.cloudgame.tos.cloudstorage.v2.ICloudStorageV2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a storage client from {"schema":..,"config":{..}}, as made by PictureGallery.genTosCloudStorage.
 */
public class CloudStorageFactory {
    private static final String TAG = "CloudStorageFactory";

    /**
     * @return the client for schema "btd_tos", or null for another schema or unreadable JSON
     */
    public static ICloudStorageV2 createCloudStorageV2(Context context, String configJson) {
        try {
            JSONObject json = new JSONObject(configJson);
            String schema = json.optString("schema");
            if ("btd_tos".equals(schema)) {
                return new VolcTosV2Impl(context, json.getJSONObject("config").toString());
            }
            Logger.e(TAG, "createCloudStorageV2 unknown schema " + schema);
        } catch (JSONException e) {
            Logger.e(TAG, "createCloudStorageV2 bad config " + e);
        }
        return null;
    }
}
