/*
 * Runs PictureGallery against a local folder used as cloud storage and a test media content
 * provider, checking both directions. A picture key from the client is downloaded into the target
 * directory and reported to the callback. A newly added device picture is uploaded and announced
 * to the client. Client messages land in sent and callback paths land in paths. Both are read
 * through await, which also moves the Robolectric clock so that waits and timeouts inside the
 * gallery can elapse.
 */
package com.volcengine.cloudgame.picture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PictureGalleryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> paths = new LinkedBlockingQueue<>();
    private File store;
    private PictureGallery gallery;

    /** The MediaStore row ImageObserver reads: path and date added (s). */
    static Object[] row;

    /**
     * Robolectric builds this provider itself, so the test feeds it through the static row.
     * Registered under the media authority, it answers every query with that one row, whatever the
     * URI, projection or selection.
     */
    public static class Images extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{Media.DATA, Media.DATE_ADDED, Media.DATE_MODIFIED,
                    Media.OWNER_PACKAGE_NAME, Media.RELATIVE_PATH});
            // row[1] fills both the date added and the date modified.
            c.addRow(new Object[]{row[0], row[1], row[1], "com.game", "Pictures/"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        store = tmp.newFolder("store");
        Robolectric.setupContentProvider(Images.class, "media");
        // The endpoint is the store folder's file URI, so objects live on disk under
        // store/bucket/key, which the pick test relies on when it writes b/album/x.jpg.
        String config = PictureGallery.genTosCloudStorage("ak", "sk", "b", store.toURI().toString(), "r", null);
        gallery = new PictureGallery(RuntimeEnvironment.getApplication(), sent::add, new JSONObject(config));
    }

    /** Waits for a value while the gallery thread's clock moves on 5 s at a time. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Gives up after 100 rounds, about 5 s of real sleep and 500 s of advanced clock, and then
        // returns null.
        for (int i = 0; i < 100; i++) {
            T v = value.get();
            if (v != null) {
                return v;
            }
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        }
        return null;
    }

    private static String next(BlockingQueue<String> queue) throws InterruptedException {
        return await(queue::poll);
    }

    @Test
    public void pickDownloadsObjectAndReportsPath() throws Exception {
        File object = new File(store, "b/album/x.jpg");
        object.getParentFile().mkdirs();
        Files.write(object.toPath(), new byte[]{1, 2, 3});
        File target = tmp.newFolder("target");
        gallery.startGallery(p -> paths.add(String.valueOf(p)), target.getPath());
        // startGallery first sends a command 60 message to the client.
        assertEquals(60, new JSONObject(next(sent)).getInt("command"));
        gallery.handleInfoFromClient("album/x.jpg");
        String path = next(paths);
        // The downloaded file takes the key's last segment as its name inside the target
        // directory.
        assertEquals(new File(target, "x.jpg").getAbsolutePath(), path);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void failedDownloadOrTimeoutReportsNull() throws Exception {
        gallery.startGallery(p -> paths.add(String.valueOf(p)), tmp.getRoot().getPath());
        gallery.handleInfoFromClient("album/none.jpg");
        // A key with no stored object makes the callback receive null, which String.valueOf turns
        // into "null".
        assertEquals("null", next(paths));
        gallery.startGallery(p -> paths.add(String.valueOf(p)), tmp.getRoot().getPath());
        // With no client answer this time, the clock advanced by await lets the pick time out and
        // report null.
        assertEquals("null", next(paths));
    }

    @Test
    public void recentPictureIsUploadedAndAnnouncedOlderIgnored() throws Exception {
        File shot = tmp.newFile("shot.jpg");
        Files.write(shot.toPath(), new byte[]{7, 8});
        long now = System.currentTimeMillis() / 1000;
        Uri item = Uri.parse("content://media/external/images/media/1");
        // Dated 200 s before now, this picture must be logged as ignored, not uploaded.
        row = new Object[]{tmp.newFile("old.jpg").getPath(), now - 200};
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(item, null);
        assertNotNull(await(() -> ShadowLog.getLogsForTag("PictureGallery").stream()
                .filter(l -> l.msg.contains("ignore picture")).findAny().orElse(null)));
        row = new Object[]{shot.getPath(), now};
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(item, null);
        JSONObject msg = new JSONObject(next(sent));
        assertEquals(61, msg.getInt("command"));
        JSONObject data = msg.getJSONObject("data");
        assertEquals(shot.getPath(), data.getString("savePath"));
        String url = data.getString("downloadUrl");
        // The download URL carries a query string, which is cut off so the file URI maps back to
        // the stored object.
        File uploaded = new File(URI.create(url.substring(0, url.indexOf('?'))));
        assertArrayEquals(new byte[]{7, 8}, Files.readAllBytes(uploaded.toPath()));
    }
}
