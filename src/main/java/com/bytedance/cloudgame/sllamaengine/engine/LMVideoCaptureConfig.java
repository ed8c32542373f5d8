/*
 * Describes requested camera capture, with defaults of 480 by 640 at 15 fps, camera 0 and
 * portrait. LMEngineImpl.setVideoCaptureConfig returns 0 without reading it.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

/*
 * 设置采集配置
 */
public final class LMVideoCaptureConfig {

    public enum Orientation {
        LANDSCAPE,
        PORTRAIT
    }

    /** 采集宽. */
    public int width = 480;

    /** 采集高. */
    public int height = 640;

    /** 采集帧率. */
    public int fps = 15;

    /** 采集相机ID. */
    public int cameraId = 0;

    /** 采集视频画面方向. */
    public Orientation orientation = Orientation.PORTRAIT;
}
