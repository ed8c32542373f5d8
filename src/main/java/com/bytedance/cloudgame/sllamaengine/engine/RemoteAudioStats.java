package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Audio statistics of a remote stream, carried by RemoteStreamStats. No Java code reads them yet,
 * so it declares no fields.
 */
public class RemoteAudioStats {
}
