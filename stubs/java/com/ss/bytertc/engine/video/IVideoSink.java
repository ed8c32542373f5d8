/*
 * Stand-in for the RTC SDK (an engine that can't be had here): receives the decoded frames of a remote stream.
 */
package com.ss.bytertc.engine.video;

public interface IVideoSink {
    void onFrame(VideoFrame frame);
}
