/*
 * Notified when an encoder input Surface is created or released, and on a switch to software
 * encoding.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import android.view.Surface;

public interface ILMEncoderSurfaceListener {
    void onSurfaceCreated(Surface surface);
    void onChangeToSoftEncoder();
    void onSurfaceReleased(Surface surface);
}
