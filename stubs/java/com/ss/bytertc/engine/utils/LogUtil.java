/*
 * Stand-in for the RTC SDK (an engine that can't be had here): log levels of the engine's own log messages.
 */
package com.ss.bytertc.engine.utils;

public class LogUtil {
    public enum LogLevel {
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }
}
