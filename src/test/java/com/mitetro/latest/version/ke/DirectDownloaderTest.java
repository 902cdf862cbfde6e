package com.mitetro.latest.version.ke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class DirectDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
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

    @Test // a video link passes the pre-check and is queued into Download/DirectDownloader with headers
    public void videoLinkIsQueuedWithHeaders() throws Exception {
        bodies.put("/fbcdn.net/v.mp4", getClass().getResourceAsStream("/video.mp4").readAllBytes());
        String url = base + "/fbcdn.net/v.mp4";
        CookieManager.getInstance().setCookie(url, "sid=42");
        DirectDownloader.download(app, url, "clip", null, null);
        TestSupport.idleUntil(() -> dm().getRequestCount() == 1);
        ShadowDownloadManager.ShadowRequest r = request(0);
        assertEquals("clip.mp4", r.getTitle().toString());
        assertEquals("video/mp4", r.getMimeType().toString());
        assertEquals("https://www.facebook.com/", header(r, "Referer"));
        assertTrue(header(r, "User-Agent").contains("Mobile"));
        assertEquals("sid=42", header(r, "Cookie"));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(new File(downloads, "DirectDownloader/clip.mp4").getPath(), r.getDestination().getPath());
        Headers peek = seen.get("/fbcdn.net/v.mp4");
        assertEquals("bytes=0-65535", peek.getFirst("Range"));
        assertEquals(header(r, "User-Agent"), peek.getFirst("User-Agent"));
        assertEquals("https://www.facebook.com/", peek.getFirst("Referer"));
        assertEquals("sid=42", peek.getFirst("Cookie"));
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
    }

    @Test // empty, scheme-less, non-http and YouTube links (even .m3u8) are refused, nothing queued
    public void refusals() {
        String[][] cases = {{"", "Download URL is empty"}, {"example.com/a.mp4", "Invalid download link"},
                {"ftp://127.0.0.1/a.mp4", "Invalid download link"},
                {"https://youtu.be/x/master.m3u8", "YouTube downloads are not supported"}};
        for (String[] c : cases) {
            DirectDownloader.download(app, c[0], "n", null, null);
            assertTrue(c[0], ShadowToast.getTextOfLatestToast().startsWith(c[1]));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cases.length, ShadowToast.shownToastCount());
        assertEquals(0, dm().getRequestCount());
        assertTrue(seen.isEmpty());
    }

    @Test // the pre-check refuses pages, JSON, DASH, tiny files and HTTP errors; accepts a small WebM
    public void precheckVerdicts() throws Exception {
        bodies.put("/page.mp4", "\n <!DOCTYPE html><html></html>".getBytes());
        bodies.put("/api.mp4", "{\"error\":\"login\"}".getBytes());
        bodies.put("/dash.mp4", "<?xml version=\"1.0\"?><MPD></MPD>".getBytes());
        bodies.put("/small.mp4", "x".repeat(5000).getBytes());
        bodies.put("/tiny.webm", new byte[]{0x1A, 0x45, (byte) 0xDF, (byte) 0xA3, 1, 2, 3, 4});
        assertTrue(verdict("/page.mp4").contains("(looks like a webpage"));
        assertTrue(verdict("/api.mp4").contains("(looks like a JSON response"));
        assertTrue(verdict("/dash.mp4").contains("(looks like a DASH manifest"));
        assertTrue(verdict("/small.mp4").contains("too small to be a real video (4 KB)"));
        assertTrue(verdict("/gone.mp4").contains("HTTP 404"));
        assertEquals(0, dm().getRequestCount());
        assertEquals("Download started", verdict("/tiny.webm"));
        assertEquals("clip.webm", request(0).getTitle().toString());
        assertEquals("video/webm", request(0).getMimeType().toString());
    }

    @Test // non-video links skip the pre-check and queue at once with the caller's headers and name rules
    public void nonVideoQueuedAtOnce() {
        DirectDownloader.download(app, base + "/a.jpg", "pic", "https://ref.test/", "UA1");
        DirectDownloader.download(app, base + "/b.png", null);
        assertEquals(2, dm().getRequestCount());
        ShadowDownloadManager.ShadowRequest r = request(0);
        assertEquals("pic.jpg", r.getTitle().toString());
        assertEquals("image/jpeg", r.getMimeType().toString());
        assertEquals("https://ref.test/", header(r, "Referer"));
        assertEquals("UA1", header(r, "User-Agent"));
        assertEquals("b.png", request(1).getTitle().toString());
        assertNull(header(request(1), "Referer"));
        assertTrue(seen.isEmpty());
    }

    private String verdict(String path) throws Exception {
        int shown = ShadowToast.shownToastCount();
        DirectDownloader.download(app, base + path, "clip", null, null);
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private ShadowDownloadManager dm() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(dm().getRequest(id));
    }

    private static String header(ShadowDownloadManager.ShadowRequest r, String name) {
        return r.getRequestHeaders().stream().filter(p -> p.first.equals(name))
                .map(p -> p.second).findFirst().orElse(null);
    }
}
