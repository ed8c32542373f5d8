/*
 * Checks the lifecycle a GameSurfaceClient reports through its IClientStatus callback. Built with
 * a live binder, it reports a connect for its session at once and counts as connected. When the
 * binder's death recipients fire, it reports a disconnect with the same session and binder and
 * drops its connected flag. Robolectric's binder shadow lists the recipients linked to the binder,
 * which lets the test fire them by hand.
 */
package com.android.streamingengine.Bytedance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameSurfaceClientTest {

    @Test
    public void deadClientBinderDisconnectsItsSession() {
        List<String> events = new ArrayList<>();
        Binder binder = new Binder();
        GameSurfaceClient client = new GameSurfaceClient("s1", binder, 720, 1280, new GameSurfaceClient.IClientStatus() {
            @Override
            public void onConnect(String sessionId, IBinder b) {
                // Each event records whether the binder handed back is the one given, so one list
                // assertion checks order, session and identity together.
                events.add("connect " + sessionId + " " + (b == binder));
            }

            @Override
            public void onDisConnect(String sessionId, IBinder b) {
                events.add("disconnect " + sessionId + " " + (b == binder));
            }
        });
        assertTrue(client.mConnected);
        // The client's process dies: the platform tells every recipient linked to its binder.
        for (IBinder.DeathRecipient recipient : shadowOf(binder).getDeathRecipients()) {
            recipient.binderDied(binder);
        }
        assertEquals(List.of("connect s1 true", "disconnect s1 true"), events);
        assertFalse(client.mConnected);
        // A session may be made before its client binder is known.
        assertFalse(new GameSurfaceClient("s2", null, 720, 1280, null).mConnected);
    }
}
