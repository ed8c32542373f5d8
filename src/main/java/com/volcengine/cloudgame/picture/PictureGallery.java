/*
 * Connects the remote client's gallery to cloud object storage, in both directions. On the picking
 * side, startGallery asks the client to open a picker and waits up to 60 seconds.
 * handleInfoFromClient then downloads the returned storage key into the target folder and reports
 * the local path to the IGalleryInfo callback, or null on failure or timeout. On the upload side,
 * fresh device images reported through onImageInfo are uploaded under "album/", and a pre-signed
 * download link is sent back to the client. All steps run as messages on one HandlerThread, so the
 * storage client, target path and image map are used from that worker in queue order.
 */
package com.volcengine.cloudgame.picture;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.volcengine.cloudgame.cgengine.EngineLister;
import com.volcengine.cloudgame.cgengine.Logger;
import com.volcengine.cloudgame.picture.ImageObserver.ImageInfo;
import com.volcengine.cloudgame.tos.cloudstorage.CloudStorageFactory;
import com.volcengine.cloudgame.tos.cloudstorage.v2.ICloudStorageV2;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public entry point only posts a message; the real work happens in the matching *Inner
 * method on the worker thread.
 */
public class PictureGallery {
    private final String TAG = "PictureGallery";
    private EngineLister mEngineLister;

    public static final int CMD_OPEN_GALLERY = 60;
    private static final int MSG_GALLERY_OPEN = 1;
    private static final int MSG_GALLERY_INFO_DOWNLOAD = 2;
    private static final int MSG_GALLERY_INFO_TIMEOUT = 3;
    private static final int MSG_GALLERY_INFO_FINISH = 4;
    private static final int MSG_GALLERY_INFO_TEST = 5;
    private static final int MSG_IMAGE_UPLOAD_CALLBACK = 6;
    private static final int MSG_IMAGE_INFO = 7;
    /**
     * Kept apart from the 1..7 range; it is the first message the constructor queues.
     */
    private static final int MSG_GALLERY_CONFIG = 128;
    ImageObserver mImageObserver;

    public static final int CMD_LOCAL_PICTURE = 61;
    private IGalleryInfo mIGalleryInfo;

    private HandlerThread mHandlerThread = null;
    private Handler mHandler;

    /**
     * Milliseconds the client has to answer an open request before the callback receives null.
     */
    private final static int THRESHOLD_GALLERY_INFO_TIMEOUT = 60000;
    /**
     * Debounce window in milliseconds: only the last image report inside it is handled.
     */
    private final static int THRESHOLD_IMAGE_INFO_WAIT = 500;

    private String mTargetPath;

    private ICloudStorageV2 mVolcTosClient = null;
    private JSONObject mLogConfigJson;

    /**
     * Keyed by bare file name, not full path, so a second image with the same name in another
     * folder is ignored as a duplicate.
     */
    HashMap<String, ImageInfo> mImageList = new HashMap<>();

    public PictureGallery(Context context,EngineLister engineLister, JSONObject logConfig){
        this.mEngineLister = engineLister;
        this.mLogConfigJson = logConfig;
        mHandlerThread = new HandlerThread("Mock-Thread");
        mHandlerThread.start();
        // Handler.Callback returning false also lets Handler.handleMessage run, which does nothing
        // for a plain Handler.
        mHandler = new Handler(mHandlerThread.getLooper(), msg -> {
            int signal = msg.what;
            Logger.d(TAG,"handleMessage signal = "+signal);
            switch (signal){
                case MSG_GALLERY_CONFIG:
                    if(mVolcTosClient == null){
                        // Created lazily on the worker, so every storage call shares the thread
                        // that built the client.
                        mVolcTosClient = CloudStorageFactory.createCloudStorageV2(null,mLogConfigJson.toString());
                    }
                    break;
                case MSG_GALLERY_OPEN:
                    Bundle openData = (Bundle)msg.obj;
                    mTargetPath = openData.getString("path");

                    JSONObject command = new JSONObject();
                    JSONObject dataJSON = new JSONObject();
                    try {
                        dataJSON.put("action", "android.intent.action.PICK");
                        dataJSON.put("flags", 0);

                        JSONArray categoriesArray = new JSONArray();
                        dataJSON.put("categories", categoriesArray);

                        command.put("data", dataJSON);
                        command.put("command", CMD_OPEN_GALLERY);
                        mEngineLister.onSendMessageToClient(command.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Armed after the command is sent; handleInfoFromClient removes it when the
                    // client answers in time.
                    mHandler.sendEmptyMessageDelayed(MSG_GALLERY_INFO_TIMEOUT,THRESHOLD_GALLERY_INFO_TIMEOUT);
                    break;
                case MSG_GALLERY_INFO_DOWNLOAD:
                    Bundle downloadData = (Bundle)msg.obj;
                    String key = downloadData.getString("key");
                    downLoadPicAndCallbackInner(key);
                    break;
                // A failed download and an expired wait end the same way, with the callback
                // receiving null.
                case MSG_GALLERY_INFO_FINISH:
                case MSG_GALLERY_INFO_TIMEOUT:
                    if (mIGalleryInfo != null) {
                        mIGalleryInfo.onImagePath(null);
                    }
                    break;
                case MSG_IMAGE_INFO:
                    Logger.i(TAG,"MSG_IMAGE_INFO");
                    ImageInfo info = (ImageInfo) msg.obj;
                    onImageInfoInner(info);
                    break;
                case MSG_IMAGE_UPLOAD_CALLBACK:
                    String picName = (String) msg.obj;
                    Logger.d(TAG,"MSG_IMAGE_UPLOAD_CALLBACK picName = "+picName);
                    uploadPicAndNotifyInner(picName);
                    break;
                case MSG_GALLERY_INFO_TEST:
                    Logger.i(TAG,"MSG_GALLERY_INFO_TEST test");
                    String testKey = "album/1713843455182.jpg";
                    downLoadPicAndCallbackInner(testKey);
                    break;
                default:
                    break;
            }
            return false;
        });
        // Queued before anything else, so the storage client exists before any open, download or
        // upload message that is already in the queue is handled.
        mHandler.sendMessage(Message.obtain(mHandler,MSG_GALLERY_CONFIG));

        mImageObserver = new ImageObserver(mHandler,context, this);
        // Image observation is switched on at construction; the caller does not need to call
        // enablePictureUpload first.
        enablePictureUpload(true);
    }

    public void enablePictureUpload(boolean enable) {
        if (mImageObserver != null){
            mImageObserver.enableImageObserver(enable);
        } else {
            Logger.e(TAG, "enablePictureUpload enable:" + enable + " mImageOberver is null");
        }
    }

    /**
     * Overwrites any earlier callback, so only the latest caller gets the result of a pending
     * pick.
     */
    public void startGallery(IGalleryInfo iGalleryInfo,String pathUri){
        Logger.i(TAG,"startGallery pathUri:" + pathUri);

        mIGalleryInfo = iGalleryInfo;

        Bundle openData = new Bundle();
        openData.putString("path",pathUri);

        mHandler.sendMessage(Message.obtain(mHandler,MSG_GALLERY_OPEN,openData));
    }

    /**
     * Deletes the files at the paths recorded in mImageList, stops observing, and shuts down the
     * worker.
     */
    public void stopGallery(){
        for (ImageInfo info:mImageList.values()){
            File file = new File(info.path);
            if(file.exists()) {
                //delete
                file.delete();
            }
        }

        mImageList.clear();
        mImageObserver.enableImageObserver(false);
        if(mHandlerThread != null){
            // quitSafely still handles messages that are already due but drops delayed ones, such
            // as a pending timeout or debounced image report; join then waits for the worker to
            // finish.
            mHandlerThread.quitSafely();

            try{
                mHandlerThread.join();
            } catch (Exception e){
                e.printStackTrace();
            }
            mHandlerThread = null;
        }

        mVolcTosClient = null;
    }

    public void handleInfoFromClient(String key){
        Logger.i(TAG,"key > "+key);
        // Cancels the pending 60 s timeout so the callback is not also called with null after this
        // download.
        mHandler.removeMessages(MSG_GALLERY_INFO_TIMEOUT);
        Bundle data = new Bundle();
        data.putString("key",key);
        mHandler.sendMessage(Message.obtain(mHandler,MSG_GALLERY_INFO_DOWNLOAD,data));
    }

    /**
     * Runs on the worker and blocks it during the download. Every failure path posts FINISH, so
     * the callback always hears back exactly once per request.
     */
    public void downLoadPicAndCallbackInner(String key){
        if(mVolcTosClient == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(mTargetPath)){
            Logger.e(TAG,"uploadLogcatByTos error createCloudStorageV2 failed key:" +key+" path:"+mTargetPath);
            mHandler.sendEmptyMessage(MSG_GALLERY_INFO_FINISH);
            return;
        }
        String picName;
        // Uses only the last segment of the key as the local name, e.g. "album/x.jpg" becomes
        // mTargetPath + "/x.jpg"; a key with no slash is used whole.
        int pos = key.lastIndexOf('/');
        if(pos == -1){
            picName = key;
        } else {
            picName = key.substring(pos+1);
        }

        File targetFile = new File(mTargetPath + "/" + picName);

        long start = System.currentTimeMillis();
        int result = mVolcTosClient.doDownload(key, targetFile.getAbsolutePath());
        Logger.d(TAG,"downLoadPicAndCallbackInner result = "+result+" during = "+(System.currentTimeMillis() - start)+" path = "+targetFile.getAbsolutePath()+" picName = "+picName+" key = "+key);

        // A negative result counts as failure, and any partly written file is removed before
        // reporting.
        if(result < 0){
            Logger.e(TAG,"downLoadPicAndCallbackInner failed key:"+key+" path:"+mTargetPath);
            targetFile.delete();
            mHandler.sendEmptyMessage(MSG_GALLERY_INFO_FINISH);
            return;
        }

        if(mIGalleryInfo == null){
            Logger.e(TAG,"downLoadPicAndCallbackInner failed callback null");
            targetFile.delete();
            mHandler.sendEmptyMessage(MSG_GALLERY_INFO_FINISH);
            return;
        }

        mIGalleryInfo.onImagePath(targetFile.getAbsolutePath());
    }

    /**
     * Builds the storage config string
     * {"schema":"btd_tos","config":{ak,sk,bucket,endpoint,region,securityToken}}; with Android's
     * JSONObject, a null argument leaves that key out.
     */
    public static String genTosCloudStorage(String ak,String sk,String bucket,String endpoint,String region,String securityToken){
        JSONObject tosCloudStorage = new JSONObject();
        JSONObject configJson = new JSONObject();
        try {
            configJson.put("ak",ak);
            configJson.put("sk",sk);
            configJson.put("bucket",bucket);
            configJson.put("endpoint",endpoint);
            configJson.put("region",region);
            configJson.put("securityToken",securityToken);
            tosCloudStorage.put("schema","btd_tos");
            tosCloudStorage.put("config",configJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tosCloudStorage.toString();
    }

    /**
     * Debounce: each call cancels the still-waiting report and restarts the 500 ms delay, so a
     * burst of reports yields only the last one.
     */
    public void onImageInfo(ImageInfo info){
        mHandler.removeMessages(MSG_IMAGE_INFO);
        mHandler.sendMessageDelayed(Message.obtain(mHandler,MSG_IMAGE_INFO,info),THRESHOLD_IMAGE_INFO_WAIT);
    }

    public void onImageInfoInner(ImageInfo info){
        Logger.d(TAG,"Path: " + info.path + ", Date Added: " + info.dateAdded+ ", Date Modified: " + info.dateModified+ ", packName = "+info.pkgName + ", Relative Path: " + info.relativePath);
        // dateAdded is compared with the current time in seconds, so it must be a positive
        // epoch-seconds value.
        if(TextUtils.isEmpty(info.path) || info.dateAdded <= 0){
            Logger.e(TAG,"onImageInfoInner params error");
            return;
        }

        long curSec = System.currentTimeMillis()/1000;
        int lastIndex = info.path.lastIndexOf('/');
        String picName;
        if(lastIndex == -1){
            picName = info.path;
        } else {
            picName = info.path.substring(lastIndex+1);
        }
        Logger.i(TAG,"current Time = "+curSec + " during = "+(curSec - info.dateAdded)+" picName = "+picName);

        // Accepts only a new name added between 0 and 100 seconds ago. Example: now 1000,
        // dateAdded 950 gives 50 and is accepted; dateAdded 880 gives 120 and is skipped, as is a
        // future date (negative age).
        if(mImageList.containsKey(picName) || (curSec - info.dateAdded) < 0 || (curSec - info.dateAdded) > 100){
            Logger.e(TAG,"ignore picture date error");
            return;
        }

        // Recorded before the upload, so a repeated report for the same name is dropped even if
        // this upload later fails.
        mImageList.put(picName,info);

        // Upload runs as its own message, after any messages already queued on the worker.
        mHandler.sendMessage(Message.obtain(mHandler,MSG_IMAGE_UPLOAD_CALLBACK,picName));
    }

    private void uploadPicAndNotifyInner(String picName) {
        Logger.d(TAG,"uploadPicAndNotifyInner picName = "+picName+" mImageList = "+mImageList.toString());
        // The name must still be in mImageList, since only recorded images are uploaded.
        if(mVolcTosClient == null || TextUtils.isEmpty(picName) || !mImageList.containsKey(picName)){
            Logger.e(TAG,"uploadPicAndNotifyInner error params mVolcTosClient = "+mVolcTosClient);
            return;
        }
        String path = mImageList.get(picName).path;
        String appPackageName = mImageList.get(picName).pkgName;

        File file = new File(path);
        if(!file.exists()){
            Logger.i(TAG,"uploadPicAndNotifyInner file not exist "+path);
            return;
        }
        if(!file.canRead()){
            Logger.i(TAG,"uploadPicAndNotifyInner file not read "+path);
            return;
        }
        Logger.i(TAG,"uploadPicAndNotifyInner file length = "+file.length());

        long start = System.currentTimeMillis();

        // Uploads always go under the "album/" prefix with the bare file name, so same-named
        // images overwrite one object.
        String cloudStoragePath = "album/" + picName;
        boolean result = mVolcTosClient.doUploadV2(cloudStoragePath, path, null);
        Logger.d(TAG,"result = "+result+" during = "+(System.currentTimeMillis() - start)+" path = "+file.getAbsolutePath()+" picName = "+picName);

        if(!result){
            Logger.e(TAG,"uploadPicAndNotifyInner error return");
            return;
        }

        // The link is requested with a lifetime of 3600 in the storage client's units, and the
        // client receives only this link, not the file.
        String downloadUrl = mVolcTosClient.getPreSignDownloadUrl(cloudStoragePath,3600L);
        if(TextUtils.isEmpty(downloadUrl)){
            Logger.e(TAG,"uploadPicAndNotifyInner error downloadUrl is null");
            return;
        }
        Logger.d(TAG,"downloadUrl = "+downloadUrl);

        imageInfoCommand(appPackageName, path, downloadUrl);
    }

    /**
     * Sends {"command":61,"data":{appPackageName,savePath,downloadUrl}}; savePath is the device
     * path the image was read from.
     */
    private void imageInfoCommand(String appPackageName, String savePath, String downloadUrl) {
        JSONObject command = new JSONObject();
        JSONObject dataJSON = new JSONObject();

        try{
            dataJSON.put("appPackageName", appPackageName);
            dataJSON.put("savePath", savePath);
            dataJSON.put("downloadUrl", downloadUrl);
            command.put("command", CMD_LOCAL_PICTURE);
            command.put("data", dataJSON);
            mEngineLister.onSendMessageToClient(command.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
