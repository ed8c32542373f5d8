/*
 * Stand-in for the RTC SDK (an engine that can't be had here): size and rotation of a decoded remote frame.
 * No remote user sends video here, so the engine never makes one; it only types the first-remote-frame callback.
 */
package com.ss.bytertc.engine.data;

public class VideoFrameInfo {
}
