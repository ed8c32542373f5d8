package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Audio properties of a stream, as the native engine measures them. No Java code reads them yet,
 * so it declares no fields.
 */
public class LMAudioPropertiesInfo {
}
