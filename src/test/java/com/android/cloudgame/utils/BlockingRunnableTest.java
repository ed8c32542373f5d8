/*
 * Runs BlockingRunnable against a real HandlerThread. An outer task sleeps, then calls postAndWait
 * on its own handler from inside that handler's thread. After the thread has quit, one more post
 * is made.
 */
package com.android.cloudgame.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlockingRunnableTest {
    /** Waits for the task; runs inline on the handler's own thread; false once the looper quit. */
    @Test
    public void postAndWaitRules() throws Exception {
        HandlerThread thread = new HandlerThread("gl");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        AtomicBoolean inner = new AtomicBoolean();

        boolean done = new BlockingRunnable(() -> {
            // The sleep shows the caller really waited, since done and inner are only checked
            // after postAndWait returns.
            sleep(50);
            // Already on the handler's thread, so this runs inline; waiting for the queue here
            // would hang.
            new BlockingRunnable(() -> inner.set(true)).postAndWait(handler, 0);
        }).postAndWait(handler, 2000);

        assertTrue(done);
        assertTrue(inner.get());
        thread.quitSafely();
        thread.join();
        // The looper is gone, so the post fails and postAndWait returns false.
        assertFalse(new BlockingRunnable(() -> { }).postAndWait(handler, 0));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
