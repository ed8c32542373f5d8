package com.android.cloudgame.utils;

import android.graphics.Point;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;
import android.view.DisplayInfo;

import com.android.cloudgame.utils.log.ALogUtil;

/**
 * Size and rotation of the default display, read from the display manager on every call because
 * the screen can rotate or get a new override size at any time. Both sizes are in the natural
 * (unrotated) orientation; callers swap them when the device is rotated. Where the display service
 * is missing, the calls log and answer a 1080x1920 screen at rotation 0.
 */
public class ScreenUtils {
    private static final String TAG = "ScreenUtils";
    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1920;

    private static DisplayInfo getDisplayInfo() {
        try {
            DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
            if (info == null) {
                ALogUtil.e(TAG, "no default display");
            }
            return info;
        } catch (Throwable e) {
            ALogUtil.e(TAG, "getDisplayInfo failed: " + e);
            return null;
        }
    }

    /**
     * The panel's size, that is the display mode's physical size.
     */
    public static Point getPhysicalSize() {
        DisplayInfo info = getDisplayInfo();
        if (info != null) {
            try {
                Display.Mode mode = info.getMode();
                return new Point(mode.getPhysicalWidth(), mode.getPhysicalHeight());
            } catch (Throwable e) {
                ALogUtil.e(TAG, "getPhysicalSize failed: " + e);
            }
        }
        return new Point(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /**
     * The logical display size, which a "wm size" override replaces.
     */
    public static Point getOverrideSize() {
        DisplayInfo info = getDisplayInfo();
        if (info != null) {
            return new Point(info.getNaturalWidth(), info.getNaturalHeight());
        }
        return new Point(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /**
     * The display rotation as a Surface.ROTATION_* index, 0 to 3.
     */
    public static int getOrientation() {
        DisplayInfo info = getDisplayInfo();
        return info != null ? info.rotation : 0;
    }

    /**
     * The display rotation in degrees: 0, 90, 180 or 270.
     */
    public static int getRotation() {
        return getOrientation() * 90;
    }

    public static boolean isDeviceRotated() {
        int rotation = getRotation();
        return rotation == 90 || rotation == 270;
    }

    /**
     * The rotation a receiver applies to show a natural-orientation frame upright: the display
     * rotation taken back, so 90 gives 270 and 270 gives 90.
     */
    public static int getRtcRotation() {
        return (360 - getRotation()) % 360;
    }
}
