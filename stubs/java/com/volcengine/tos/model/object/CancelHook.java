/*
 * Stand-in for the object storage SDK's cancel hook of a file transfer. cancel(false) stops the running
 * transfer and keeps what it did, so the same input can continue it; cancel(true) stops it for good.
 */
package com.volcengine.tos.model.object;

import com.volcengine.tos.TosException;

public class CancelHook {
    private static final int RUNNING = 0;
    private static final int PAUSED = 1;
    private static final int ABORTED = 2;
    private volatile int state = RUNNING;

    public void cancel(boolean isAbort) {
        state = isAbort || state == ABORTED ? ABORTED : PAUSED;
    }

    /**
     * Called as a transfer starts: a pause asked for before it is dropped; after cancel(true) it throws.
     */
    public void begin() {
        if (state == ABORTED) {
            throw new TosException(-1, "transfer was canceled");
        }
        state = RUNNING;
    }

    public boolean isCanceled() {
        return state != RUNNING;
    }

    public boolean isAborted() {
        return state == ABORTED;
    }
}
