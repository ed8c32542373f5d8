/*
 * Drives an LMEngine that is created before each test and destroyed after it, recording every
 * ILMEngineEventHandler callback as a string in calls. The tests check the return codes of
 * joinRoom and of the send and push methods: 0 on success, -2 for bad input and -1 once the engine
 * is destroyed. They also check the onJoinRoomResult and onError callbacks these trigger, and that
 * an SEI message is attached to a set number of the frames pushed next.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LMEngineImpl over the native stand-in library: joining, its return codes and the SEI repeat.
 */
@RunWith(RobolectricTestRunner.class)
public class LMEngineImplTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * A dynamic proxy implements the handler and logs each call as its method name plus its
     * argument list, for example "onError[r, 0, -4001]". Returning null suits only void or
     * reference-returning methods; a primitive return type would throw.
     */
    private final ILMEngineEventHandler handler = (ILMEngineEventHandler) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{ILMEngineEventHandler.class},
            (proxy, method, args) -> {
                calls.add(method.getName() + Arrays.toString(args));
                return null;
            });
    private final Context context = RuntimeEnvironment.getApplication();
    private final LMEngineConfig config = new LMEngineConfig();
    private final LMRoomConfig roomConfig = new LMRoomConfig(true, false, false);
    private LMEngine engine;

    @Before
    public void setUp() {
        engine = LMEngine.createEngine(context, config, handler, "{}");
    }

    @After
    public void tearDown() {
        LMEngine.destroyEngine(engine);
    }

    private static LMServerConfig server(String token) {
        // Only the token varies between callers, and a null token makes joinRoom reject the
        // request.
        return new LMServerConfig(null, token, "", "", "", "app", "dev", "pod", null, "", 0, null, null, "", 0);
    }

    @Test
    public void joinRoomIsAnsweredThroughTheHandler() {
        assertTrue(config.fileDir.endsWith(Environment.DIRECTORY_DOWNLOADS));

        assertEquals(0, engine.joinRoom(new LMLocalStreamKey("room1", "pod1"), roomConfig, server("tok")));

        // Exactly one callback must already be recorded by the time joinRoom has returned.
        assertEquals(1, calls.size());
        // The room and user ids come first, then two zeros; the remaining arguments are not fixed
        // by this check.
        assertTrue(calls.get(0), calls.get(0).startsWith("onJoinRoomResult[room1, pod1, 0, 0, "));
    }

    @Test
    public void badInputReturnsMinus2AndJoinReportsWhy() {
        assertEquals(-2, engine.joinRoom(new LMLocalStreamKey("r", "u"), roomConfig, null));
        assertEquals(-2, engine.joinRoom(new LMLocalStreamKey("r", null), roomConfig, server(null)));
        assertEquals(-2, engine.joinRoom(new LMLocalStreamKey("r", "u"), roomConfig, server(null)));
        // Each rejected join reports its own code along with the room id: -4001 for a null server
        // config, -4004 for a null user id and -4005 for a null token.
        assertEquals(Arrays.asList("onError[r, 0, -4001]", "onError[r, 0, -4004]", "onError[r, 0, -4005]"), calls);

        assertEquals(-2, engine.sendUserMessage(new LMRemoteStreamKey("r", null), "m", 0));
        assertEquals(-2, engine.sendSEIMessage(null, 1));
        assertNull(LMEngine.createEngine(context, config, null, ""));
    }

    @Test
    public void everyCallReturnsMinus1AfterDestroy() {
        LMEngine.destroyEngine(engine);

        assertEquals(-1, engine.joinRoom(new LMLocalStreamKey("r", "u"), roomConfig, server("tok")));
        assertEquals(-1, engine.pushExternalVideoFrame(new LMVideoFrame(1, 1)));
        assertEquals(-1, engine.sendSEIMessage(new byte[]{1}, 1));
        // A destroyed engine also makes no callback.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void seiGoesOnTheNextNPushedFramesOnly() {
        byte[] sei = {1, 2, 3};
        assertEquals(0, engine.sendSEIMessage(sei, 2));
        // Changing the array after the call must not reach the frames, so the engine has to hold
        // its own copy of the bytes.
        sei[0] = 9;

        LMVideoFrame[] frames = new LMVideoFrame[3];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new LMVideoFrame(1, 1);
            assertEquals(0, engine.pushExternalVideoFrame(frames[i]));
        }

        ByteBuffer expected = ByteBuffer.wrap(new byte[]{1, 2, 3});
        // ByteBuffer equality compares the remaining contents, so a match means the frames carry
        // 1, 2, 3 and not the later 9.
        assertEquals(expected, frames[0].getExternalDataInfo());
        assertEquals(expected, frames[1].getExternalDataInfo());
        assertNull(frames[2].getExternalDataInfo());
    }
}
