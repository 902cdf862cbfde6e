/*
 * Robolectric tests for HlsDownloadManager and DirectDownloader. They fetch HLS playlists from a
 * local HTTP server, join the segments and save the result through MediaStore, or to a file on
 * Android 9 and older. setUp starts a server that serves the byte arrays in bodies by path and
 * stores each request's headers in seen. Tests put playlists, keys and segments into bodies before
 * starting a download. capture() registers a stream for the MediaStore URI that the first insert
 * gets, so the saved bytes can be compared with the expected text. run() collects the callback
 * events in order and notes whether each one arrived on the main thread.
 */
package com.mitetro.latest.version.ke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class HlsDownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowContentResolver resolver = shadowOf(app.getContentResolver());
    /**
     * Concurrent maps, because the server's handler threads write them while the test thread reads
     * them.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, Headers> seen = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serveBodies(bodies, seen);
        base = TestSupport.baseUrl(server);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // an AES-128 master playlist via DirectDownloader is saved decrypted to Movies/DirectDownloader;
    // the page's cookies go only to the playlist's host, also across a redirect
    @Test
    public void encryptedMasterPlaylistIsSaved() throws Exception {
        // The first key tag in the playlist carries its own IV, used for s0. The second tag has
        // none, so under the HLS rule the IV is the segment's media sequence number. With
        // EXT-X-MEDIA-SEQUENCE at 7, s1 and s2 are 8 and 9, hence seqIv(8) and seqIv(9).
        byte[] key = "0123456789abcdef".getBytes(), iv = "fedcba9876543210".getBytes();
        // The same server reached under the name localhost. The cookie checks below expect
        // requests to it to carry no cookie, which holds only if the cookie's host, taken from
        // base, differs from it.
        String otherHost = "http://localhost:" + server.getAddress().getPort();
        // /moved answers with a 302 to s2 on the other host, so the test also covers cookies
        // across a redirect.
        server.createContext("/moved", ex -> {
            seen.put("/moved", ex.getRequestHeaders());
            ex.getResponseHeaders().add("Location", otherHost + "/hi/s2.ts");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        // Only the 2,400,000 bandwidth variant is expected to be fetched; a check at the end
        // asserts that nothing under low/ was requested.
        put("/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2400000\nhi/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8\n");
        put("/hi/index.m3u8", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"../key.bin\",IV=0x66656463626139383736353433323130\n"
                + "#EXTINF:2,\ns0.ts\n#EXT-X-KEY:METHOD=AES-128,URI=\"../key.bin\"\n"
                + "#EXTINF:2,\n" + otherHost + "/hi/s1.ts\n#EXTINF:2,\n/moved\n#EXT-X-ENDLIST\n");
        bodies.put("/key.bin", key);
        bodies.put("/hi/s0.ts", encrypt("first segment", key, iv));
        bodies.put("/hi/s1.ts", encrypt("second segment, two blocks", key, seqIv(8)));
        bodies.put("/hi/s2.ts", encrypt("third", key, seqIv(9)));
        ByteArrayOutputStream saved = capture();
        // The cookie is set for the host in base, so only requests to that host should carry
        // sid=7.
        CookieManager.getInstance().setCookie(base + "/master.m3u8", "sid=7");

        DirectDownloader.download(app, base + "/master.m3u8", "My:clip", "https://ref.test/", "UA1");
        // Waits for a second toast, the one that follows the "Preparing video" toast.
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 1);

        assertEquals("Video saved successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("Preparing video, this may take a moment..."));
        assertEquals("first segmentsecond segment, two blocksthird", saved.toString());
        ContentValues v = resolver.getInsertStatements().get(0).getContentValues();
        // The colon in "My:clip" is replaced by an underscore in the saved name. MPEG-TS segments
        // give a .ts file of type video/mp2t.
        assertEquals("My_clip.ts", v.getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        assertEquals("video/mp2t", v.getAsString(MediaStore.Video.Media.MIME_TYPE));
        assertEquals("Movies/DirectDownloader", v.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        try (Cursor c = app.getContentResolver().query(savedUri(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // IS_PENDING back at 0 means the entry was published once writing ended.
            assertEquals(0, c.getInt(c.getColumnIndex(MediaStore.Video.Media.IS_PENDING)));
        }
        for (String p : List.of("/master.m3u8", "/hi/index.m3u8", "/key.bin", "/hi/s0.ts", "/moved", "/hi/s1.ts", "/hi/s2.ts")) {
            assertEquals(p, "https://ref.test/", seen.get(p).getFirst("Referer"));
            assertEquals(p, "UA1", seen.get(p).getFirst("User-Agent"));
            // s1 and s2 come from the other host, the first named directly in the playlist and the
            // second reached through the redirect, so only they must lack the cookie.
            assertEquals(p, p.matches("/hi/s[12].ts") ? null : "sid=7", seen.get(p).getFirst("Cookie"));
        }
        assertFalse(seen.containsKey("/low/index.m3u8"));
        // The HLS path must not hand the URL to the system DownloadManager.
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test // fMP4: the #EXT-X-MAP init segment comes first, saved as .mp4; callbacks on the main thread
    public void fragmentedMp4WritesInitFirst() throws Exception {
        put("/v.m3u8", "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:2,\na.m4s\n#EXTINF:2,\nb.m4s\n#EXT-X-ENDLIST\n");
        put("/init.mp4", "INIT");
        put("/a.m4s", "AA");
        put("/b.m4s", "BB");
        ByteArrayOutputStream saved = capture();
        // Two segments give progress 1/2 then 2/2. The expected strings have no " off main"
        // suffix, so any callback that came off the main thread fails this check.
        assertEquals(List.of("started", "progress 1/2", "progress 2/2",
                "success " + savedUri()), run("/v.m3u8"));
        // The EXT-X-MAP init segment's bytes must come before the media segments.
        assertEquals("INITAABB", saved.toString());
        ContentValues v = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("clip.mp4", v.getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        assertEquals("video/mp4", v.getAsString(MediaStore.Video.Media.MIME_TYPE));
    }

    @Test // a missing segment or an empty playlist ends in onError with the reason, nothing saved or left in the cache
    public void failuresReportErrors() throws Exception {
        // missing.ts is not in bodies, so the server answers 404 and the error names that status.
        put("/bad.m3u8", "#EXTM3U\n#EXTINF:2,\nmissing.ts\n");
        put("/empty.m3u8", "#EXTM3U\n#EXT-X-ENDLIST\n");
        assertEquals("error HTTP 404", last(run("/bad.m3u8")));
        assertEquals("error No video segments found", last(run("/empty.m3u8")));
        assertTrue(resolver.getInsertStatements().isEmpty());
        // Failed downloads must leave no hls_ working files in the cache directory.
        assertEquals(0, app.getCacheDir().list((d, n) -> n.startsWith("hls_")).length);
    }

    @Test // Android 9 and older write to Movies/DirectDownloader; a second file of one name is numbered
    public void olderAndroidKeepsEarlierFileOfSameName() throws Exception {
        put("/v.m3u8", "#EXTM3U\n#EXTINF:2,\na.ts\n#EXT-X-ENDLIST\n");
        int sdk = Build.VERSION.SDK_INT;
        // Forces Android 9 (P) so the legacy file path is taken, and the finally block puts the
        // real value back so later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            put("/a.ts", "AA");
            assertTrue(last(run("/v.m3u8")).startsWith("success file:"));
            // A second download under the same title must not overwrite the first; it becomes
            // "clip (1).ts".
            put("/a.ts", "BB");
            assertTrue(last(run("/v.m3u8")).startsWith("success file:"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "DirectDownloader");
        assertEquals("AA", new String(Files.readAllBytes(new File(folder, "clip.ts").toPath())));
        assertEquals("BB", new String(Files.readAllBytes(new File(folder, "clip (1).ts").toPath())));
    }

    private List<String> run(String path) throws Exception {
        // Synchronized because the callbacks may fire on threads other than the test thread.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        HlsDownloadManager.download(app, base + path, "clip", null, "UA", null,
                new HlsDownloadManager.DownloadCallback() {
                    void add(String e) {
                        // Tags any event that did not arrive on the main looper, so a test that
                        // compares the list spots it.
                        events.add(Looper.myLooper() == Looper.getMainLooper() ? e : e + " off main");
                    }

                    public void onStarted() { add("started"); }

                    public void onProgress(int done, int total) { add("progress " + done + "/" + total); }

                    public void onSuccess(Uri uri) { add("success " + uri); }

                    public void onError(String message) { add("error " + message); }
                });
        // Waits until the last event is a success or an error, after which no further callback is
        // expected.
        TestSupport.idleUntil(() -> !events.isEmpty() && last(events).matches("(success|error) .*"));
        return events;
    }

    private static String last(List<String> events) {
        return events.get(events.size() - 1);
    }

    // Robolectric's FakeMediaProvider numbers the first insert 1
    private ByteArrayOutputStream capture() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resolver.registerOutputStream(savedUri(), out);
        return out;
    }

    private static Uri savedUri() {
        return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1");
    }

    private void put(String path, String body) {
        bodies.put(path, body.getBytes());
    }

    /**
     * Writes the sequence number big-endian into the low 8 bytes of a 16-byte array, the 128-bit
     * form that HLS uses for an implicit IV; for example seqIv(8) is fifteen zero bytes followed
     * by 8.
     */
    private static byte[] seqIv(long sequence) {
        return ByteBuffer.allocate(16).putLong(8, sequence).array();
    }

    /**
     * AES-128 CBC with PKCS5 padding, the same scheme HLS uses for AES-128 segments, so the
     * downloader's decryption must give back the plain text.
     */
    private static byte[] encrypt(String plain, byte[] key, byte[] iv) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(plain.getBytes());
    }
}
