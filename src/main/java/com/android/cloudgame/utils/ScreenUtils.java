package com.android.cloudgame.utils;

import android.graphics.Point;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;
import android.view.DisplayInfo;

/**
 * Size and rotation of the default display, read from the display manager on every call because
 * the screen can rotate or get a new override size at any time. Both sizes are in the natural
 * (unrotated) orientation; callers swap them when the device is rotated.
 */
public class ScreenUtils {

    private static DisplayInfo getDisplayInfo() {
        return DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
    }

    /**
     * The panel's size, that is the display mode's physical size.
     */
    public static Point getPhysicalSize() {
        Display.Mode mode = getDisplayInfo().getMode();
        return new Point(mode.getPhysicalWidth(), mode.getPhysicalHeight());
    }

    /**
     * The logical display size, which a "wm size" override replaces.
     */
    public static Point getOverrideSize() {
        DisplayInfo info = getDisplayInfo();
        return new Point(info.getNaturalWidth(), info.getNaturalHeight());
    }

    /**
     * The display rotation as a Surface.ROTATION_* index, 0 to 3.
     */
    public static int getOrientation() {
        return getDisplayInfo().rotation;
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
