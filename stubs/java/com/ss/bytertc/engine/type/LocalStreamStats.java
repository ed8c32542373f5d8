/*
 * Stand-in for the RTC SDK (an engine that can't be had here): statistics of the local streams.
 */
package com.ss.bytertc.engine.type;

public class LocalStreamStats {
    public LocalAudioStats audioStats;
    public LocalVideoStats videoStats;
}
