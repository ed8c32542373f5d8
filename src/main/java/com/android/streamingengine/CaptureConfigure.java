package com.android.streamingengine;

import java.util.ArrayList;
import java.util.List;

/**
 * The encoder configuration handed to IStreamingEngine.setVideoEncodeConfigure: one description
 * per stream.
 */
public class CaptureConfigure {
    public List<VideoStreamDescription> videoStreamDescriptions = new ArrayList<>();

    /**
     * Size, frame rate and bitrate bounds of one encoded stream. The native engine reads width,
     * height, frameRate, maxKbps and minKbps by name through JNI.
     */
    public static class VideoStreamDescription {
        public int width;
        public int height;
        public int frameRate;
        public int maxKbps;
        public int minKbps;

        /**
         * The last three values are not kept: no engine in this tree reads them.
         */
        public VideoStreamDescription(int width, int height, int frameRate, int maxKbps, int minKbps,
                                      int scaleMode, int codecMode, int encodePreference) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.maxKbps = maxKbps;
            this.minKbps = minKbps;
        }

        @Override
        public String toString() {
            return "VideoStreamDescription{" +
                    "width=" + width +
                    ", height=" + height +
                    ", frameRate=" + frameRate +
                    ", maxKbps=" + maxKbps +
                    ", minKbps=" + minKbps +
                    '}';
        }
    }
}
