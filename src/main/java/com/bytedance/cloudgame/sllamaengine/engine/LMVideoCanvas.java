/*
 * Pairs a SurfaceView with an integer render mode, storing both without checks. LMEngineImpl's
 * canvas setters return 0 without using it.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import android.view.SurfaceView;

public class LMVideoCanvas {
    public SurfaceView view = null;
    public int renderMode = 3;

    /**
     * Construction method: Initializing parameters.
     */
    public LMVideoCanvas(SurfaceView view, int renderMode) throws IllegalArgumentException {
        this.view = view;
        this.renderMode = renderMode;
    }
}
