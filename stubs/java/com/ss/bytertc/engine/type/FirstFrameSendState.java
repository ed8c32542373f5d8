/*
 * Stand-in for the RTC SDK (an engine that can't be had here): state of the first local frame.
 */
package com.ss.bytertc.engine.type;

public enum FirstFrameSendState {
    FIRST_FRAME_SEND_STATE_SENT
}
