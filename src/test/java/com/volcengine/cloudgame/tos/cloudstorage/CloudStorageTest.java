/*
 * Exercises the cloud storage clients against a local folder endpoint. It covers plain and
 * checkpoint uploads and downloads, progress reporting through a session, pausing, continuing and
 * cancelling a download, presigned URLs, and the V1 client. Each test uses 200,000 random bytes
 * written to src.bin and downloads them to out.bin. The V2 client is made by CloudStorageFactory
 * from a config built by PictureGallery.genTosCloudStorage.
 */
package com.volcengine.cloudgame.tos.cloudstorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.volcengine.cloudgame.picture.PictureGallery;
import com.volcengine.cloudgame.tos.cloudstorage.tos.VolcTosImpl;
import com.volcengine.cloudgame.tos.cloudstorage.v2.ICloudStorageV2;
import com.volcengine.cloudgame.tos.cloudstorage.v2.IDownloadSession;
import com.volcengine.cloudgame.tos.cloudstorage.v2.IUploadSession;
import com.volcengine.tos.model.object.DownloadFileInput;
import com.volcengine.tos.model.object.UploadFileV2Input;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final byte[] data = new byte[200_000];
    private String config;
    private String src;
    private File out;
    private ICloudStorageV2 tos;

    /** Keeps the transfer input and each progress event as "code:percent"; can pause at the first one. */
    static class Session implements IUploadSession, IDownloadSession {
        final List<String> events = new ArrayList<>();
        DownloadFileInput download;
        boolean pause;

        @Override public void onStartUpload(UploadFileV2Input input) {}
        @Override public void onStartDownload(DownloadFileInput input) { download = input; }
        @Override public void onProgressEvent(int code, int percent, long totalBytes) {
            events.add(code + ":" + percent);
            // The flag is cleared before cancelling, so only the first progress event pauses the
            // download and a later continueDownload can run to the end.
            if (pause) {
                pause = false;
                // download is set by onStartDownload, which has to come before the first progress
                // event for this hook to exist.
                download.getCancelHook().cancel(false);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // A fixed seed keeps the 200,000 bytes identical between runs.
        new Random(1).nextBytes(data);
        src = tmp.newFile("src.bin").getPath();
        Files.write(new File(src).toPath(), data);
        out = new File(tmp.getRoot(), "out.bin");
        // Here the endpoint is a plain folder path, and the last argument is "tk" where
        // PictureGalleryTest passes null.
        config = PictureGallery.genTosCloudStorage("ak", "sk", "b", tmp.newFolder("store").getPath(), "r", "tk");
        tos = CloudStorageFactory.createCloudStorageV2(null, config);
    }

    @Test
    public void uploadThenDownloadGivesSameBytesAndMissingKeyMinusOne() throws Exception {
        assertTrue(tos.doUploadV2("a/x.bin", src, tos.createMeta("private", Collections.singletonMap("k", "v"))));
        assertEquals(0, tos.doDownload("a/x.bin", out.getPath()));
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        // A missing key gives -1 from both the plain and the checkpoint download, even when the
        // session is null.
        assertEquals(-1, tos.doDownload("a/none", out.getPath()));
        assertEquals(-1, tos.doDownloadCheckPoint("a/none", out.getPath(), null));
        // With no endpoint there is no client, and a download fails.
        String noEndpoint = PictureGallery.genTosCloudStorage("ak", "sk", "b", "", "r", "tk");
        assertEquals(-2, CloudStorageFactory.createCloudStorageV2(null, noEndpoint).doDownload("a/x.bin", out.getPath()));
        // A schema other than the one genTosCloudStorage writes yields no client at all.
        assertNull(CloudStorageFactory.createCloudStorageV2(null, "{\"schema\":\"other\"}"));
    }

    @Test
    public void checkpointUploadReportsProgressUpTo100() throws Exception {
        Session session = new Session();
        assertEquals(0, tos.doUploadCheckPoint("a/y.bin", src, null, session));
        assertTrue(session.events.size() > 1);
        assertEquals("0:100", session.events.get(session.events.size() - 1));
        assertEquals(0, tos.doDownload("a/y.bin", out.getPath()));
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void pausedDownloadContinuesToTheEndCancelIsFinal() throws Exception {
        tos.doUploadV2("a/x.bin", src, null);
        Session session = new Session();
        session.pause = true;
        // The pause makes the checkpoint download return -2 and leave no output file. The second
        // event, the one after the pause, carries code -2.
        assertEquals(-2, tos.doDownloadCheckPoint("a/x.bin", out.getPath(), session));
        assertFalse(out.exists());
        assertTrue(session.events.get(1).startsWith("-2:"));
        // Continuing needs the same DownloadFileInput the session captured. It reports further
        // progress to that session, ending at 0:100.
        assertEquals(0, tos.continueDownload(session.download));
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        assertEquals("0:100", session.events.get(session.events.size() - 1));
        tos.cancelDownload(session.download);
        // After cancelDownload the same input can no longer be continued, so continueDownload
        // gives -2 instead of 0.
        assertEquals(-2, tos.continueDownload(session.download));
    }

    @Test
    public void presignedUrlsCarryMethodAndExpiry() {
        String url = tos.getPreSignDownloadUrl("a/x.bin", 3600);
        // The expiry in seconds appears as expires=3600 alongside the HTTP method.
        assertTrue(url, url.contains("method=GET") && url.contains("expires=3600"));
        assertTrue(tos.getPreSignUploadUrl("a/x.bin", 60).contains("method=PUT"));
    }

    @Test
    public void v1UploadDownloadAndMissingKey() throws Exception {
        // Given the "config" object, as CloudStorageFactory gives its V2 client.
        VolcTosImpl v1 = new VolcTosImpl(null, new JSONObject(config).getJSONObject("config").toString());
        assertTrue(v1.doUpload("a/z.bin", src));
        assertEquals(0, v1.doDownload("a/z.bin", out.getPath()));
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        assertEquals(-1, v1.doDownload("a/none", out.getPath()));
        // A target whose parent directory does not exist gives -2, while a missing source file
        // makes doUpload return false.
        assertEquals(-2, v1.doDownload("a/z.bin", new File(tmp.getRoot(), "no-dir/out.bin").getPath()));
        assertFalse(v1.doUpload("a/z.bin", src + ".missing"));
    }
}
