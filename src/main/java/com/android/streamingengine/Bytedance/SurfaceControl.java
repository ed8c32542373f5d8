package com.android.streamingengine.Bytedance;

import android.graphics.Rect;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.view.Surface;

import com.android.cloudgame.utils.log.ALogUtil;

import java.lang.reflect.InvocationTargetException;

/**
 * The captures' access to SurfaceFlinger virtual displays (not android.view.SurfaceControl).
 * A virtual display is made and destroyed by com.android.server.display.DisplayControl, reached by
 * reflection as it lives in the system server's classes, or on releases before it by the static
 * methods android.view.SurfaceControl had then. Surface, projection and layer stack go into an
 * android.view.SurfaceControl.Transaction that openTransaction starts for the calling thread and
 * closeTransaction applies. No call throws: where the platform lacks a piece, it logs.
 */
public class SurfaceControl {
    private static final String TAG = "SurfaceControl";
    private static final String DISPLAY_CONTROL = "com.android.server.display.DisplayControl";
    // SurfaceFlinger's binder code that makes it compose every display again
    private static final int REPAINT_EVERYTHING = 1004;
    private static final String SURFACE_COMPOSER = "android.ui.ISurfaceComposer";

    private static final ThreadLocal<android.view.SurfaceControl.Transaction> sTransaction = new ThreadLocal<>();

    public static IBinder createDisplay(String name, boolean secure) {
        return (IBinder) invokeDisplayCall("createVirtualDisplay", "createDisplay",
                new Class<?>[]{String.class, boolean.class}, name, secure);
    }

    public static void destroyDisplay(IBinder display) {
        invokeDisplayCall("destroyVirtualDisplay", "destroyDisplay", new Class<?>[]{IBinder.class}, display);
    }

    private static Object invokeDisplayCall(String method, String legacyMethod, Class<?>[] types, Object... args) {
        try {
            Class<?> owner;
            try {
                owner = Class.forName(DISPLAY_CONTROL);
            } catch (ClassNotFoundException e) {
                owner = android.view.SurfaceControl.class;
                method = legacyMethod;
            }
            return owner.getMethod(method, types).invoke(null, args);
        } catch (InvocationTargetException e) {
            ALogUtil.e(TAG, method + " failed: " + e.getCause());
        } catch (Throwable e) {
            ALogUtil.e(TAG, method + " unavailable: " + e);
        }
        return null;
    }

    public static void openTransaction() {
        try {
            sTransaction.set(new android.view.SurfaceControl.Transaction());
        } catch (Throwable e) {
            ALogUtil.e(TAG, "openTransaction failed: " + e);
        }
    }

    /**
     * Applies what was set since openTransaction on this thread, all at once.
     */
    public static void closeTransaction() {
        android.view.SurfaceControl.Transaction transaction = sTransaction.get();
        sTransaction.remove();
        if (transaction == null) {
            ALogUtil.e(TAG, "closeTransaction without an open transaction");
            return;
        }
        try {
            transaction.apply();
            transaction.close();
        } catch (Throwable e) {
            ALogUtil.e(TAG, "closeTransaction failed: " + e);
        }
    }

    public static void setDisplaySurface(IBinder display, Surface surface) {
        try {
            transaction().setDisplaySurface(display, surface);
        } catch (Throwable e) {
            ALogUtil.e(TAG, "setDisplaySurface failed: " + e);
        }
    }

    /**
     * orientation is a Surface.ROTATION_* index; layerStackRect is the part of the screen shown
     * and displayRect where it goes on the display's surface.
     */
    public static void setDisplayProjection(IBinder display, int orientation, Rect layerStackRect, Rect displayRect) {
        try {
            transaction().setDisplayProjection(display, orientation, layerStackRect, displayRect);
        } catch (Throwable e) {
            ALogUtil.e(TAG, "setDisplayProjection failed: " + e);
        }
    }

    public static void setDisplayLayerStack(IBinder display, int layerStack) {
        try {
            transaction().setDisplayLayerStack(display, layerStack);
        } catch (Throwable e) {
            ALogUtil.e(TAG, "setDisplayLayerStack failed: " + e);
        }
    }

    private static android.view.SurfaceControl.Transaction transaction() {
        android.view.SurfaceControl.Transaction transaction = sTransaction.get();
        if (transaction == null) {
            throw new IllegalStateException("no open transaction");
        }
        return transaction;
    }

    /**
     * Asks SurfaceFlinger to compose again, so a virtual display gets a new frame of a still
     * screen.
     */
    public static void repaintEverything() {
        IBinder surfaceFlinger;
        try {
            surfaceFlinger = ServiceManager.getService("SurfaceFlinger");
        } catch (Throwable e) {
            ALogUtil.d(TAG, "repaintEverything: " + e);
            return;
        }
        if (surfaceFlinger == null) {
            ALogUtil.d(TAG, "repaintEverything: no SurfaceFlinger");
            return;
        }
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(SURFACE_COMPOSER);
            surfaceFlinger.transact(REPAINT_EVERYTHING, data, null, 0);
        } catch (Throwable e) {
            ALogUtil.e(TAG, "repaintEverything failed: " + e);
        } finally {
            data.recycle();
        }
    }
}
