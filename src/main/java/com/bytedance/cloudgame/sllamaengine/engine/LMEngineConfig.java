package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Handed whole to the native engine when it is created.
 */
public class LMEngineConfig {
    /**
     * Folder for the engine's files (logs). Null or "" is replaced by the app's external Downloads
     * folder when the engine is created.
     */
    public String fileDir;
}
