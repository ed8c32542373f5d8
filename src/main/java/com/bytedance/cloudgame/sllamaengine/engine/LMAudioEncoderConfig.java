package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Encoder settings for the pushed audio. No caller sets any yet; the engine keeps its defaults.
 */
public class LMAudioEncoderConfig {
}
