/*
 * Callback that receives the file path of a single image.
 */
package com.volcengine.cloudgame.picture;

public interface IGalleryInfo {
  void onImagePath(String path);
}
