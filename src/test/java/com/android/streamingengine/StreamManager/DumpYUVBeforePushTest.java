/*
 * Checks that DumpYUVBeforePush, once the debug.push.dump property is on, appends each frame's
 * bytes to a file under the path named in the JSON config file. It stops after max_number frames.
 * The singleton reads the properties on its own schedule, so the test keeps dumping until the file
 * appears.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DumpYUVBeforePushTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** With debug.push.dump on, frames go to the config's path until max_number are written. */
    @Test
    public void dumpsFramesAsTheConfigFileSays() throws Exception {
        File config = folder.newFile("dump.json");
        // max_number 2 caps the file at two frames.
        Files.write(config.toPath(), ("{\"path\":\"" + folder.getRoot() + "\",\"interval\":0,\"max_number\":2}").getBytes());
        ShadowSystemProperties.override("debug.push.dump", "1");
        ShadowSystemProperties.override("debug.push.dumpConfig", config.getPath());
        DumpYUVBeforePush dump = DumpYUVBeforePush.getInstance();
        // The 2 and 1 passed with each frame appear in the file name.
        File out = new File(folder.getRoot(), "dump_before_encode_2_1.yuv");

        // the properties are read at most every 2 s
        for (long end = System.currentTimeMillis() + 3000; !out.exists() && System.currentTimeMillis() < end; ) {
            dump.dumpByteBuffer(ByteBuffer.wrap(new byte[]{1, 2, 3}), 2, 1, true);
            Thread.sleep(50);
        }
        assertTrue(out.exists());
        dump.dumpByteBuffer(ByteBuffer.wrap(new byte[]{4, 5, 6}), 2, 1, true);
        dump.dumpByteBuffer(ByteBuffer.wrap(new byte[]{7, 8, 9}), 2, 1, true);

        // The first dump that found the properties wrote 1 2 3 and the next wrote 4 5 6. 7 8 9 is
        // dropped because two frames were already written.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, Files.readAllBytes(out.toPath()));
        // switched off again, so later tests dump nothing
        ShadowSystemProperties.override("debug.push.dump", "0");
        dump.dumpByteBuffer(ByteBuffer.wrap(new byte[1]), 2, 1, true);
    }
}
