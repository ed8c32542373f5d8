package com.android.cloudgame.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on a handler's thread and lets the caller wait until it has finished.
 */
public class BlockingRunnable implements Runnable {
    private final Runnable mTask;
    private boolean mDone;

    public BlockingRunnable(Runnable task) {
        mTask = task;
    }

    @Override
    public void run() {
        try {
            mTask.run();
        } finally {
            synchronized (this) {
                mDone = true;
                notifyAll();
            }
        }
    }

    /**
     * Posts the task and waits until it has run: without limit for a timeout of 0, else at most
     * timeout ms. Called on the handler's own thread, the task runs at once, as waiting there would
     * never end. Returns false when the handler's looper has quit (the task would never run) or the
     * time ran out.
     */
    public boolean postAndWait(Handler handler, long timeout) {
        if (Looper.myLooper() == handler.getLooper()) {
            run();
            return true;
        }
        if (!handler.post(this)) {
            return false;
        }
        synchronized (this) {
            long deadline = System.nanoTime() + timeout * 1000000L;
            while (!mDone) {
                long waitMs = 0;
                if (timeout > 0) {
                    waitMs = (deadline - System.nanoTime()) / 1000000L;
                    if (waitMs <= 0) {
                        return false;
                    }
                }
                try {
                    wait(waitMs);
                } catch (InterruptedException e) {
                    // keep waiting, as the task still runs
                }
            }
        }
        return true;
    }
}
