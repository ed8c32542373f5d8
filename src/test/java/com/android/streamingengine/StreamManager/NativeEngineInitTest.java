/*
 * Checks the init line the native engine logs when an NV card room starts, built from the test's
 * StreamingConfig and from system properties. initLine starts and stops the room with a host that
 * ignores every callback, then returns the first logged line beginning with init. Each test sets
 * config fields or overrides properties before it calls initLine.
 */
package com.android.streamingengine.StreamManager;

import static com.android.streamingengine.StreamManager.StreamManagerTest.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Proxy;

/**
 * The rtc config string NativeEngineImpl.init hands the native engine when a host starts an NV
 * card room, from the room's config and the system properties.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeEngineInitTest {
    /**
     * Shared by initLine and the test that calls it; JUnit makes a new instance for each test, so
     * settings do not carry over between tests.
     */
    final StreamingConfig config = new StreamingConfig();

    String initLine() {
        StreamManager manager = new StreamManager(RuntimeEnvironment.getApplication(), (IStreamManagerEventHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IStreamManagerEventHandler.class}, (p, m, a) -> null));
        // These four fields select the NV card path whose init is checked, with inner audio
        // capture off.
        config.mIsNvCard = true;
        config.mBoardCard2Gen = false;
        config.mAudioInnerCapture = false;
        config.mPodId = "p1";
        manager.startRoom(config, new RoomInfo("room-2", "tok", "pod-user", "app"), false, true);
        manager.stopRoom("room-2");
        // The log is read after stopRoom; findFirst takes the earliest init line, and get fails
        // the test if none was logged.
        return engine().stream().filter(l -> l.startsWith("init ")).findFirst().get();
    }

    @Test
    public void rtcConfigFromRoomConfig() {
        config.mMinQP = 40;
        config.mMaxQP = 30;
        // The port range passes through unchanged as the localportrange entry, with no p2s range
        // because no port property is set.
        config.mIceStartPort = 9000;
        config.mIceEndPort = 9010;
        // With a device id given, both the deviceId field and rtc.device_id use it instead of the
        // pod-based fallback.
        config.mRTCDeviceId = "dev-7";
        // A label that is not an object is skipped.
        config.mRtcAbLabel = "{\"rtc.ab_label\":\"plain\"}";
        // Split on spaces the line reads [0] init, [1] appId, [2] deviceId, [3] cuCtx. The context
        // value is not fixed, so the expected string copies it from the line itself.
        String line = initLine();
        // The capture's CUDA context reaches the engine.
        assertNotEquals("cuCtx=0", line.split(" ")[3]);
        // min above max: both fall back to 18..36.
        assertEquals("init appId=app deviceId=dev-7 " + line.split(" ")[3] + " params="
                + "\"rtc.persistent_cache_config\":{\"enable_file_cache\":true},"
                + "\"rtc.video_encode_config\":{\"max_qp\":36,\"min_qp\":18,\"bitrate_mode\":\"CBR\",\"preset_mode\":\"medium\"},"
                + "\"rtc.iceconnection_localportrange\":{\"start_port\":9000,\"end_port\":9010},"
                + "\"rtc.device_id\":\"dev-7\","
                + "\"rtc.video_encoder\":{\"codec_name\":\"auto\",\"codec_mode\":\"hardware\"}", line);
    }

    @Test
    public void propertiesOverrideQpAndGivePortsAndDeviceIdFallsBackToPod() {
        // The QP properties give min_qp 20 and max_qp 40 in the expected video_encode_config.
        ShadowSystemProperties.override("persist.sys.miniqp", "20");
        ShadowSystemProperties.override("persist.sys.maxqp", "40");
        // debug.host.port 7000 gives the local range 7000..7000 and the top of the p2s range.
        // debug.host.port_p2s 6000 gives the bottom, so the p2s range is 6000..7000 on ip 0.0.0.0.
        ShadowSystemProperties.override("debug.host.port", "7000");
        ShadowSystemProperties.override("debug.host.port_p2s", "6000");
        // With codec name vp8 set, the expected params have no rtc.video_encoder entry at all.
        ShadowSystemProperties.override("persist.sys.codec_name", "vp8");
        // An object-valued label is kept and passed on under rtc.ab_label as an escaped JSON
        // string, unlike the plain-string label in the other test.
        config.mRtcAbLabel = "{\"rtc.ab_label\":{\"g\":1}}";
        String line = initLine();
        // No mRTCDeviceId is set, so the id is built from mPodId p1 with the prefix game-.
        assertEquals("deviceId=game-p1", line.split(" ")[2]);
        // The index of params= plus its 7 characters is where the parameter text begins.
        assertEquals("\"rtc.persistent_cache_config\":{\"enable_file_cache\":true},"
                + "\"rtc.video_encode_config\":{\"max_qp\":40,\"min_qp\":20,\"bitrate_mode\":\"CBR\",\"preset_mode\":\"medium\"},"
                + "\"rtc.iceconnection_localportrange\":{\"start_port\":7000,\"end_port\":7000},"
                + "\"rtc.iceconnection_p2sportrange\":{\"start_port\":6000,\"end_port\":7000,\"ip\":\"0.0.0.0\"},"
                + "\"rtc.device_id\":\"game-p1\","
                + "\"rtc.ab_label\":\"{\\\"g\\\":1}\"", line.substring(line.indexOf("params=") + 7));
    }
}
