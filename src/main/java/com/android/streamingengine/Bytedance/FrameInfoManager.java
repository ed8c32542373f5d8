/*
 * Keeps a bounded pool of reusable FrameInfo objects and measures frame rate. FrameInfoManager
 * wraps a LinkedBlockingDeque. obtain takes a pooled FrameInfo, or null when none is waiting, and
 * recycle hands one back but is refused once the capacity given at construction is reached.
 * FrameInfo is a mutable holder for one frame's buffer and metadata, so a caller that gets null
 * from obtain needs its own instance. FrameStatistics counts frames and drops in windows of 100
 * onFrame calls and logs the rate at the end of each window.
 */
package com.android.streamingengine.Bytedance;

import com.android.cloudgame.utils.log.ALogUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;

public class FrameInfoManager {
    private static final String TAG = "FrameInfoManager";

    private final LinkedBlockingDeque<FrameInfo> frames;

    /**
     * LinkedBlockingDeque rejects a capacity below 1 with IllegalArgumentException.
     */
    public FrameInfoManager(int capacity) {
        frames = new LinkedBlockingDeque<>(capacity);
    }

    public FrameInfo obtain() {
        return frames.poll();
    }

    /**
     * Returns false without blocking when the deque already holds capacity entries, and the
     * rejected object is not kept.
     */
    public boolean recycle(FrameInfo frameInfo) {
        return frames.offer(frameInfo);
    }

    public int size() {
        return frames.size();
    }

    public static class FrameInfo {
        public ByteBuffer buffer;
        public int width;
        public int height;
        public int format;
        public int rotation;
        public long captureElapse;
        public long convertElapse;
        public long timeStamp;
        public int textureID;
        public int stride;
        public ByteBuffer extentBuffer;
        /**
         * Lists every field except extentBuffer.
         */
        @Override
        public String toString() {
            return "FrameInfo{" +
                    "buffer=" + buffer +
                    ", width=" + width +
                    ", height=" + height +
                    ", format=" + format +
                    ", rotation=" + rotation +
                    ", captureElapse=" + captureElapse +
                    ", convertElapse=" + convertElapse +
                    ", timeStamp=" + timeStamp +
                    ", textureID=" + textureID +
                    ", stride=" + stride +
                    '}';
        }
    }

    public static class FrameStatistics {
        private final String name;
        private int frameCount;
        private int dropCount;
        private long lastTime;
        private long diffTime;
        private long currentTime;
        private double fps;
        private String bufferType;

        public FrameStatistics(String name) {
            this.name = name;
            this.frameCount = 0;
            this.dropCount = 0;
            this.lastTime = 0;
            this.diffTime = 0;
            this.currentTime = 0;
            this.fps = 0;
        }

        public void setBufferType(String buffer) {
            bufferType = buffer;
        }

        public void reset() {
            this.frameCount = 0;
            this.dropCount = 0;
            this.lastTime = 0;
            this.diffTime = 0;
            this.currentTime = 0;
            this.fps = 0;
        }

        public void dropFrame() {
            dropCount++;
        }

        /**
         * The first call after construction or reset only records the start time. The 100th call
         * computes the rate, logs it with the drop count and starts a new window: for example, 100
         * frames in 2000 ms gives 100000 / 2000 = 50. Returns the last computed rate truncated to
         * int, which is 0 until the first window ends.
         */
        public int onFrame() {
            frameCount++;
            if (lastTime == 0) {
                lastTime = System.currentTimeMillis();
            } else if (frameCount == 100) {
                currentTime = System.currentTimeMillis();
                diffTime = currentTime - lastTime;
                // frames per second over the last 100 frames
                fps = 100000.0 / diffTime;
                lastTime = currentTime;
                ALogUtil.d(TAG, name + " " + bufferType +" fps:" + fps + " drops:" +dropCount);
                frameCount = 0;
                dropCount = 0;
            }
            return (int)fps;
        }
    }
}
