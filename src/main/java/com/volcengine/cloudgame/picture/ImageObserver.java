/*
 * Watches the external image media store and turns each change notification for an image row into
 * an ImageInfo handed to PictureGallery. The constructor builds a ContentObserver that runs on the
 * given Handler. enableImageObserver registers it for the external images URI, including
 * descendants, or unregisters it. On each change the observer queries the changed URI for path and
 * dates, plus owner package and relative path on Android Q and later, and passes on only the first
 * row.
 */
package com.volcengine.cloudgame.picture;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import androidx.annotation.Nullable;

import com.volcengine.cloudgame.cgengine.Logger;

public class ImageObserver {
  private static final String TAG = "ImageObserver";
  private ContentObserver mContentObserver;
  private Context mContext;
  private PictureGallery mPictureGallery;

  /**
   * One image row as read from the media store; pkgName and relativePath stay empty strings below
   * Android Q.
   */
  public static class ImageInfo {
    String path;

    public ImageInfo(String path, String pkgName, String relativePath, long dateAdded, long dateModified) {
      this.path = path;
      this.pkgName = pkgName;
      this.relativePath = relativePath;
      this.dateAdded = dateAdded;
      this.dateModified = dateModified;
    }

    String pkgName;
    String relativePath;
    long dateAdded;
    long dateModified;
  }

  public ImageObserver(Handler handler, Context context, PictureGallery pictureGallery) {
    mContext = context;
    mPictureGallery = pictureGallery;

    mContentObserver = new ContentObserver(handler) {

      // 当内容改变时触发
      @Override
      public void onChange(boolean selfChange, @Nullable Uri uri) {
        super.onChange(selfChange, uri);

        // With no URI there is nothing to query, so the change is only logged.
        if (uri == null) {
          Logger.e(TAG, "onChange uri null return");
          return;
        }

        // Only URIs under the external image media path are queried; any other URI under the
        // observed tree falls to the else branch and is merely logged.
        if (uri.toString().startsWith("content://media/external/images/media")) { // exclude thumbnail
          Logger.d(TAG, "EXTERNAL_CONTENT_URI " + uri);

          String [] projection;
          // The owner package and relative path columns exist only from Android Q, so older
          // versions query just the path and two date columns.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.OWNER_PACKAGE_NAME};
          } else {
            projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED};
          }

          Cursor cursor = null;
          try {
            if (mContext == null) {
              Logger.e(TAG, "context null return");
              return;
            }
            cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
            // Only the first row is read; a null cursor or an empty result, such as a row that is
            // no longer present, produces no callback.
            if (cursor != null && cursor.moveToFirst()) {
              String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
              long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
              long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
              String pkgName = "";
              String relativePath = "";
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                pkgName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.OWNER_PACKAGE_NAME));
                relativePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH));
              }

              Logger.d(TAG, "Path: " + path + ", Date Added: " + dateAdded + ", Date Modified: " + dateModified + ", pkgName = " + pkgName + ", Relative Path: " + relativePath);

              ImageInfo imageInfo = new ImageInfo(path, pkgName, relativePath, dateAdded, dateModified);
              // A null mPictureGallery throws here, and the exception is swallowed by the catch
              // below like any other query failure.
              mPictureGallery.onImageInfo(imageInfo);
            }
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            // The finally block runs on every exit, including the early return for a null context,
            // so the cursor is closed whenever one was opened.
            if (cursor != null) {
              cursor.close();
            }
          }

        } else {
          Logger.d(TAG, "uri>>" + uri.toString());
        }
      }
    };
  }

  /**
   * Passing true for descendants makes per-image URIs below EXTERNAL_CONTENT_URI trigger onChange;
   * with a null context the call only logs and changes nothing.
   */
  public void enableImageObserver(boolean enable) {
    if (mContext == null || mContentObserver == null) {
      Logger.e(TAG, "enableImageObserver context null");
      return;
    }
    Logger.i(TAG, "enableImageObserver enable:" + enable);
    if (enable) {
      mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);
    } else {
      mContext.getContentResolver().unregisterContentObserver(mContentObserver);
    }
  }

}
