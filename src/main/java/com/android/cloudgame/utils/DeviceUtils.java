package com.android.cloudgame.utils;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;

import com.android.cloudgame.utils.log.ALogUtil;

/**
 * The screen as a capture projects it: what part of the display to take and the video size it
 * becomes.
 */
public class DeviceUtils {
    private static final String TAG = "DeviceUtils";

    public static class Size {
        private final int width;
        private final int height;

        private Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Rect toRect() {
            return new Rect(0, 0, width, height);
        }
    }

    /**
     * contentRect is the part of the display taken, in the display's current orientation, and
     * videoSize the video it fills in that orientation. The video follows the display's
     * orientation, so it is not turned: the unlocked size is the same and the video rotation (a
     * Surface.ROTATION_* index) is 0.
     */
    public static class ScreenInfo {
        private final Rect contentRect;
        private final Size videoSize;

        private ScreenInfo(Rect contentRect, Size videoSize) {
            this.contentRect = contentRect;
            this.videoSize = videoSize;
        }

        public Rect getContentRect() {
            return contentRect;
        }

        public Size getVideoSize() {
            return videoSize;
        }

        public Size getUnlockedVideoSize() {
            return videoSize;
        }

        public int getVideoRotation() {
            return 0;
        }
    }

    /**
     * The default display.
     */
    public static class Device {
        /**
         * Read anew on each call, so it reflects the current rotation: the whole logical display
         * in its current orientation, the video sides rounded down to multiples of 8 for the
         * encoder.
         */
        public ScreenInfo getScreenInfo() {
            Point size = ScreenUtils.getOverrideSize();
            int width = size.x;
            int height = size.y;
            if (ScreenUtils.isDeviceRotated()) {
                width = size.y;
                height = size.x;
            }
            return new ScreenInfo(new Rect(0, 0, width, height), new Size(width & ~7, height & ~7));
        }

        public int getLayerStack() {
            try {
                return DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY).layerStack;
            } catch (Throwable e) {
                ALogUtil.e(TAG, "getLayerStack failed: " + e);
                return 0;
            }
        }
    }
}
