/*
 * Stand-in for the RTC SDK (an engine that can't be had here): log levels of the engine's own log messages.
 * The engine hands over no log messages here, so no level is ever given; it only types the logger callback.
 */
package com.ss.bytertc.engine.utils;

public class LogUtil {
    public enum LogLevel {
    }
}
