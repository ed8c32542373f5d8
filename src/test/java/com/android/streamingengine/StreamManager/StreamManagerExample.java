package com.android.streamingengine.StreamManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The program's start (README: mvn -B -q test -Dtest=StreamManagerExample). Robolectric is the
 * device; this does the host's part: a StreamManager with a handler that prints each callback,
 * one main room on the default config (capture 4, the RTC engine) for a second, then stop. It also
 * plays the display server, which Robolectric lacks, and no more.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamManagerExample {
    @Test
    public void run() throws Exception {
        // The device plays silence in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        IStreamManagerEventHandler handler = (IStreamManagerEventHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IStreamManagerEventHandler.class},
                (proxy, method, args) -> {
                    System.out.println("host <- " + method.getName() + (args == null ? "()" : Arrays.toString(args)));
                    return null;
                });
        StreamManager manager = new StreamManager(RuntimeEnvironment.getApplication(), handler);

        StreamingConfig config = new StreamingConfig();
        config.mPodId = "pod-1";
        config.mInitFps = 30;
        config.mInitBitrate = 4000;
        System.out.println("startRoom: " + manager.startRoom(config, new RoomInfo("room-1", "token-1", "pod-user-1", "app-1"), false, true));
        // Plays the display server: a new frame on the screen capture's SurfaceTexture about every 33 ms.
        StreamNode node = manager.getStreamNode("room-1");
        for (int i = 0; i < 30; i++) {
            RtcRoomFixture.postScreenFrame(node);
            Thread.sleep(33);
        }
        manager.stopRoom("room-1");

        int video = 0;
        int audio = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (!item.tag.equals("RTCVideo") && !item.tag.equals("RTCRoom")
                    || item.msg.startsWith("pushExternalVideoFrame") && video++ > 0 || item.msg.startsWith("pushExternalAudioFrame") && audio++ > 0) {
                continue;
            }
            System.out.println("engine: " + item.msg);
        }
        System.out.println("engine: " + video + " video and " + audio + " audio frames pushed in 1 s");
    }
}
