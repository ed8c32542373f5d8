/*
 * Starts one room through StreamManager with the media provider set to llama, checks the node's
 * engine type and that the host handler saw a successful join, then stops the room. The host
 * handler is a dynamic proxy that records each callback as its method name followed by its printed
 * arguments, so the assertions match plain strings.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A room started through StreamManager with media provider "llama" runs on LlamaEngineImpl, which
 * joins through LMEngineImpl and the sllamaengine_android stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LlamaRoomTest {

    @Test
    public void llamaRoomJoinsThroughTheLlamaEngine() {
        // A CopyOnWriteArrayList lets callbacks from other threads append while the test thread
        // streams over the list.
        List<String> calls = new CopyOnWriteArrayList<>();
        IStreamManagerEventHandler host = (IStreamManagerEventHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IStreamManagerEventHandler.class},
                (proxy, method, args) -> {
                    // A call with no arguments is recorded as name[], for example onLeaveRoom[].
                    calls.add(method.getName() + (args == null ? "[]" : Arrays.toString(args)));
                    return null;
                });
        StreamingConfig config = new StreamingConfig();
        config.mMediaProvider = "llama";
        config.mPodId = "pod7";
        config.mAudioInnerCapture = false;

        StreamManager manager = new StreamManager(RuntimeEnvironment.getApplication(), host);
        assertTrue(manager.startRoom(config, new RoomInfo("room1", "tok", "pod7", "app"), false, true));

        assertTrue(manager.getStreamNode("room1").getStreamEngine() instanceof LlamaEngineImpl);
        // Matched by prefix: room, user, result 0 and join type 0 are fixed and the last argument
        // is left unmatched. The failure message is the whole call list.
        assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("onJoinRoomResult[room1, pod7, 0, 0, ")));

        manager.stopRoom("room1");
    }
}
