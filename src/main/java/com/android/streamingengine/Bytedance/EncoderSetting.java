/*
 * Holds encoder parameters with defaults of 1080x1920, bitrate 3000, 60 fps and QP 18 to 45; each
 * constructor overrides only its own arguments. A mime of "H.265" selects H265 and any other
 * value, null included, selects H264, while constructors without a mime leave the type UNKNOWN.
 */
package com.android.streamingengine.Bytedance;

import java.util.Objects;

public class EncoderSetting {

  public int width = 1080;
  public int height = 1920;
  public int bitrate = 3000;
  public int max_fps = 60;
  public int min_qp = 18;
  public int max_qp = 45;
  public VideoEncoderType encoder_type = VideoEncoderType.VIDEO_PICTURE_TYPE_UNKNOWN;
  public boolean force_keyframe = false;

  public EncoderSetting(String mimeType) {
    if (Objects.equals(mimeType, "H.265")) {
      encoder_type = VideoEncoderType.VIDEO_PICTURE_TYPE_H265;
    } else {
      encoder_type = VideoEncoderType.VIDEO_PICTURE_TYPE_H264;
    }
  }

  /**
   * Only sets the key-frame request; every other field keeps its default.
   */
  public EncoderSetting(boolean reqKeyFrame) {
    force_keyframe = reqKeyFrame;
  }

  public EncoderSetting(int bitrate) {
    this.bitrate = bitrate;
  }

  public EncoderSetting(int width,
      int height,
      int bitrate,
      int max_fps) {
    this.width = width;
    this.height = height;
    this.bitrate = bitrate;
    this.max_fps = max_fps;
  }

  public EncoderSetting(int width,
      int height,
      int bitrate,
      int max_fps,
      int min_qp,
      int max_qp,
      String mime) {
    this.width = width;
    this.height = height;
    this.bitrate = bitrate;
    this.max_fps = max_fps;
    this.min_qp = min_qp;
    this.max_qp = max_qp;
    if (Objects.equals(mime, "H.265")) {
      encoder_type = VideoEncoderType.VIDEO_PICTURE_TYPE_H265;
    } else {
      encoder_type = VideoEncoderType.VIDEO_PICTURE_TYPE_H264;
    }
  }

  void setResolution(int width, int height) {
    this.width = width;
    this.height = height;
  }

  void setMaxFps(int max_fps) {
    this.max_fps = max_fps;
  }

}
