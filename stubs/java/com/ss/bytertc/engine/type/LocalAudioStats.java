/*
 * Stand-in for the RTC SDK (an engine that can't be had here): statistics of the local audio stream.
 */
package com.ss.bytertc.engine.type;

public class LocalAudioStats {
    public float audioLossRate;
    public int sendKBitrate;
    public int recordSampleRate;
    public int statsInterval;
    public int rtt;
    public int numChannels;
    public int sentSampleRate;
}
