/*
 * Robolectric tests for the link-entry screens: the Facebook, Instagram and site screens, the
 * in-app browser and the tip dialog that leads into it. Most tests open a screen through a
 * dashboard button with fromDashboard(), type a URL with enter() and check the resulting toast,
 * the started intent or the request queued in the shadow DownloadManager. request() and header()
 * read that request. Tests that need real HTTP answers start a local server through
 * TestSupport.serve, and reply() writes those answers for both HEAD and GET. The @After method
 * stops that server if a test started one.
 */
package com.mitetro.latest.version.ke;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.ActivityInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LinkScreensTest {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    // Login tip: "Later" alone keeps it; ticked + "Later" stores each screen's own flag.
    @Test
    public void loginTipRemembersDontShowAgain() throws Exception {
        checkTip(R.id.btnFacebook, "fb_login_tip_dismissed");
        checkTip(R.id.btnInstagram, "ig_login_tip_dismissed");
    }

    private void checkTip(int button, String key) throws Exception {
        // The first launch must show the tip dialog. "Later" with the box unticked must not store
        // anything, so a fresh launch shows a new dialog.
        Activity a = fromDashboard(button);
        AlertDialog first = dialog();
        assertTrue(first.isShowing());
        click(first, BUTTON_NEGATIVE);
        launch(a.getIntent());
        AlertDialog second = dialog();
        assertTrue(second != first && second.isShowing());
        checkBox(second.getWindow().getDecorView()).setChecked(true);
        click(second, BUTTON_NEGATIVE);
        assertTrue(app().getSharedPreferences("login_tip_prefs", 0).getBoolean(key, false));
        // With the flag stored, a further launch must not add any shown dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        launch(a.getIntent());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    // Paste from the clipboard (toast when empty); banner and native ads shown.
    @Test
    public void pasteAndAds() throws Exception {
        ClipboardManager cb = app().getSystemService(ClipboardManager.class);
        // Both screens share the paste and ad layout, so each button runs the same checks; the
        // button id is appended to the URL so each pass pastes a different link.
        for (int button : new int[]{R.id.btnFacebook, R.id.btnInstagram}) {
            cb.clearPrimaryClip();
            Activity a = fromDashboard(button);
            a.findViewById(R.id.btnPaste).performClick();
            assertEquals("Clipboard is empty", toast());
            cb.setPrimaryClip(ClipData.newPlainText("l", "https://x.com/" + button));
            a.findViewById(R.id.btnPaste).performClick();
            assertEquals("https://x.com/" + button, text(a, R.id.etUrl));
            assertTrue(((FrameLayout) a.findViewById(R.id.bannerAdContainer)).getChildAt(0) instanceof AdView);
            assertEquals("Sample ad", text(a.findViewById(R.id.nativeAdContainer), R.id.ad_headline));
        }
    }

    // A direct Facebook media link reaches DownloadManager with the Facebook referer.
    @Test
    public void facebookDirectMediaDownloadsWithFacebookReferer() throws Exception {
        // The query names facebook.com so the link reads as a Facebook link, while the file itself
        // comes from the local server.
        String url = serveMp4() + "/clip.mp4?from=facebook.com";
        enter(fromDashboard(R.id.btnFacebook), url);
        // Waits, because the request is queued only after work that runs off the test thread.
        TestSupport.idleUntil(() -> dm().getRequestCount() == 1);
        assertEquals(url, request(1).getUri().toString());
        assertEquals("https://www.facebook.com/", header(1, "Referer"));
    }

    // A Facebook CDN link is a direct download with the Facebook referer.
    @Test
    public void facebookCdnLinkDownloadsDirectly() throws Exception {
        enter(fromDashboard(R.id.btnFacebook), "https://scontent.xx.fbcdn.net/v/photo.jpg");
        // Asserted right after the click with no waiting, so a CDN link is queued at once; the
        // latest toast is the failure message if it is not.
        assertEquals(toast(), 1, dm().getRequestCount());
        assertEquals("https://www.facebook.com/", header(1, "Referer"));
    }

    // Facebook checks in order; a page link opens BrowserActivity for detection.
    @Test
    public void facebookValidationChain() throws Exception {
        Activity a = fromDashboard(R.id.btnFacebook);
        // Each input is checked in order: empty, not a URL, then a URL on another site, each with
        // its own toast.
        assertToasts(a, "", "Paste a Facebook video or reel link first", "not a url", "Invalid Facebook link",
                "https://example.com/x", "This is not a Facebook link");
        enter(a, "https://www.facebook.com/reel/123");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://www.facebook.com/reel/123", i.getStringExtra("shared_url"));
        assertEquals("facebook", i.getStringExtra("platform"));
    }

    // Instagram checks in order; a CDN file typed without a scheme is queued as https, a page link is browsed.
    @Test
    public void instagramValidationChain() throws Exception {
        Activity a = fromDashboard(R.id.btnInstagram);
        assertToasts(a, "", "Paste an Instagram link first", "not a url", "Invalid link",
                "https://example.com/x", "This is not an Instagram link");
        enter(a, "scontent.cdninstagram.com/v/p.jpg");
        assertEquals(1, dm().getRequestCount());
        assertEquals("https://scontent.cdninstagram.com/v/p.jpg", request(1).getUri().toString());
        assertEquals("https://www.instagram.com/", header(1, "Referer"));
        enter(a, "https://www.instagram.com/reel/abc");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://www.instagram.com/reel/abc", i.getStringExtra("shared_url"));
        // Unlike Facebook, the Instagram screen sends no platform extra.
        assertFalse(i.hasExtra("platform"));
    }

    // A text shared into the app opens the matching link screen with its first URL in the field
    // (Patterns.WEB_URL ends a match at a word boundary, so a trailing "/" before a space stays out).
    @Test
    public void sharedLinkOpensItsScreen() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app().getPackageName());
        // Asks the package manager which activity takes shared plain text, which checks the
        // manifest filter as well as the dashboard code.
        ActivityInfo target = app().getPackageManager().queryIntentActivities(send, 0).get(0).activityInfo;
        assertEquals(MainDashboardActivity.class.getName(), target.name);
        String[][] cases = {
                {"Watch https://www.instagram.com/reel/Cx1/ now", InstagramActivity.class.getName(),
                        "https://www.instagram.com/reel/Cx1"},
                {"https://www.facebook.com/reel/77", FacebookActivity.class.getName(), "https://www.facebook.com/reel/77"}};
        for (String[] c : cases) {
            Intent i = new Intent(send).setClassName(target.packageName, target.name).putExtra(Intent.EXTRA_TEXT, c[0]);
            Activity d = Robolectric.buildActivity(MainDashboardActivity.class, i).setup().get();
            Intent opened = shadowOf(d).getNextStartedActivity();
            assertEquals(c[1], opened.getComponent().getClassName());
            assertEquals(c[2], text(launch(opened), R.id.etUrl));
        }
    }

    // The browser loads the shared URL, else the site of the platform the tip button names.
    @Test
    public void browserStartUrl() throws Exception {
        fromDashboard(R.id.btnFacebook);
        // The tip's positive button opens the browser with no shared URL, so the start page
        // depends on the platform.
        click(dialog(), BUTTON_POSITIVE);
        assertEquals("https://m.facebook.com/", loaded(launch(nextStarted())));
        fromDashboard(R.id.btnInstagram);
        click(dialog(), BUTTON_POSITIVE);
        Intent ig = nextStarted();
        assertEquals("instagram", ig.getStringExtra("platform"));
        assertEquals("https://www.instagram.com/", loaded(launch(ig)));
        // With a shared URL, that URL is loaded instead of the platform's start page.
        assertEquals("https://www.facebook.com/reel/9", loaded(browserFor("https://www.facebook.com/reel/9")));
    }

    // Downloads the last media URL the page loaded, with page referer and WebView agent.
    @Test
    public void browserDownloadsLastDetectedMedia() throws Exception {
        String base = serveMp4();
        Activity b = browserFor("https://www.facebook.com/reel/5");
        b.findViewById(R.id.btnDownloadDetected).performClick();
        // Before any request has been seen, the button only shows the "no media" toast.
        assertEquals(b.getString(R.string.no_media_detected), toast());
        WebView web = b.findViewById(R.id.webView);
        web.getSettings().setUserAgentString("TestAgent/1");
        int n = 0;
        // Each round intercepts a media URL and then a script URL. The queued URL must be the
        // media one, so a later non-media request does not replace it.
        for (String kind : new String[]{".webm", ".mov", ".mp4"}) {
            shadowOf(web).getWebViewClient().shouldInterceptRequest(web, base + "/v" + kind);
            shadowOf(web).getWebViewClient().shouldInterceptRequest(web, base + "/app.js");
            b.findViewById(R.id.btnDownloadDetected).performClick();
            // count is a final copy for the lambda, which cannot capture n because n changes.
            int count = ++n;
            TestSupport.idleUntil(() -> dm().getRequestCount() == count);
            assertEquals(base + "/v" + kind, request(n).getUri().toString());
        }
        // The third request, the .mp4 one, carries the page URL as referer and the agent set on
        // the WebView.
        assertEquals("https://www.facebook.com/reel/5", header(3, "Referer"));
        assertEquals("TestAgent/1", header(3, "User-Agent"));
    }

    // Site row, redirect followed, grab dialog shows type/size/final link, Download queues it.
    @Test
    public void siteGrabDialogDownloadsFinalUrl() throws Exception {
        // A PDF header padded with zeros to 2048 bytes, which the dialog shows as "2.0 KB".
        byte[] pdf = Arrays.copyOf("%PDF-1.4\n".getBytes(), 2048);
        server = TestSupport.serve(Map.of(
                "/file.pdf", ex -> { ex.getResponseHeaders().set("Location", "/real.pdf"); reply(ex, 302, null, null); },
                "/real.pdf", ex -> reply(ex, 200, "application/pdf", pdf)));
        String base = TestSupport.baseUrl(server);
        Activity d = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        ((RecyclerView) d.findViewById(R.id.rvSites)).getChildAt(0).performClick();
        Activity s = launch(shadowOf(d).getNextStartedActivity());
        assertEquals("TikTok", text(s, R.id.tvSiteTitle));
        enter(s, base + "/file.pdf");
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog g = dialog();
        View w = g.getWindow().getDecorView();
        assertEquals("Grab file before download", text(w, androidx.appcompat.R.id.alertTitle));
        String msg = text(w, android.R.id.message);
        // The message must show the redirect target, /real.pdf, not the typed /file.pdf.
        assertTrue(msg, msg.contains("Type: application/pdf") && msg.contains("Size: 2.0 KB")
                && msg.contains(base + "/real.pdf"));
        g.getButton(BUTTON_POSITIVE).performClick();
        // Stops waiting early on the refusal toast, so a refusal fails the next assertion with its
        // text instead of timing out.
        TestSupport.idleUntil(() -> dm().getRequestCount() == 1 || toast().startsWith("This link doesn't"));
        assertEquals(toast(), 1, dm().getRequestCount());
        assertEquals(base + "/real.pdf", request(1).getUri().toString());
        // The URL field is cleared once the download is queued.
        assertEquals("", text(s, R.id.etUrl));
    }

    // Local URL checks, then the server's refusals: a web page and an HTTP error.
    @Test
    public void siteRefusals() throws Exception {
        server = TestSupport.serve(Map.of(
                "/page.pdf", ex -> reply(ex, 200, "text/html; charset=utf-8", null),
                "/gone.zip", ex -> reply(ex, 404, null, null)));
        String base = TestSupport.baseUrl(server);
        Activity s = launch(SiteDownloadActivity.newIntent(app(), "TikTok"));
        // The first three refusals are decided from the URL alone; the last two need the server,
        // first for the HTML content type and then for the 404.
        assertToasts(s, "", "Paste a URL first", "not a url", "Invalid URL",
                "https://example.com/page", "This looks like a page link, not a direct file",
                base + "/page.pdf", "This link opens a web page, not a file",
                base + "/gone.zip", "The server answered HTTP 404");
        // No refusal may open the grab dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void formatBytesRules() {
        // Zero means "Unknown size". Below 1024 the value is plain bytes. 1 << 20 is 1,048,576,
        // exactly 1.0 MB. 3L << 29 is 1,610,612,736, exactly 1.5 GB, which is shown with two
        // decimals.
        assertEquals("Unknown size", GrabDialogHelper.formatBytes(0));
        assertEquals("1023 B", GrabDialogHelper.formatBytes(1023));
        assertEquals("1.0 MB", GrabDialogHelper.formatBytes(1 << 20));
        assertEquals("1.50 GB", GrabDialogHelper.formatBytes(3L << 29));
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Builds whichever activity the intent names, then idles the main looper so work the activity
     * posted while starting runs before the caller asserts.
     */
    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(c, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Going through the dashboard also checks that the button starts the right screen.
     */
    private static Activity fromDashboard(int button) throws Exception {
        Activity d = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        d.findViewById(button).performClick();
        return launch(shadowOf(d).getNextStartedActivity());
    }

    /**
     * Reads the intent through the application's shadow, not a particular activity's, since the
     * intent comes from a dialog button rather than from a screen the test holds.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Activity browserFor(String pageUrl) throws Exception {
        Activity fb = fromDashboard(R.id.btnFacebook);
        enter(fb, pageUrl);
        return launch(shadowOf(fb).getNextStartedActivity());
    }

    private static String loaded(Activity browser) {
        return shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first CheckBox under v, or null if there is none.
     */
    private static CheckBox checkBox(View v) {
        if (v instanceof CheckBox) return (CheckBox) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            CheckBox c = checkBox(((ViewGroup) v).getChildAt(i));
            if (c != null) return c;
        }
        return null;
    }

    /**
     * Accepts either an Activity or a View as the root, so one helper serves screens, rows and
     * dialog windows.
     */
    private static String text(Object root, int id) {
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static String toast() {
        // String.valueOf turns a missing toast into "null", so the callers' startsWith checks do
        // not throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static void enter(Activity a, String url) {
        ((EditText) a.findViewById(R.id.etUrl)).setText(url);
        a.findViewById(R.id.btnDownload).performClick();
    }

    /** Pairs: input, then the toast it ends with. */
    private static void assertToasts(Activity a, String... pairs) throws Exception {
        // The array holds pairs of input and expected toast, so an odd length would index past the
        // end.
        for (int i = 0; i < pairs.length; i += 2) {
            enter(a, pairs[i]);
            String want = pairs[i + 1];
            // Also stops on a toast starting "Could not", so a failure shows its own text instead
            // of waiting out the timeout.
            TestSupport.idleUntil(() -> want.equals(toast()) || toast().startsWith("Could not"));
            assertEquals(want, toast());
        }
    }

    /**
     * The shadow of the system DownloadManager, which records each queued request instead of
     * downloading it.
     */
    private static ShadowDownloadManager dm() {
        return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The n-th queued request (the shadow's ids start at 0). */
    private static ShadowDownloadManager.ShadowRequest request(int n) {
        return shadowOf(dm().getRequest(n - 1));
    }

    /**
     * Returns the first header with that name on the n-th request, or null if it has none.
     */
    private static String header(int n, String name) {
        for (Pair<String, String> p : request(n).getRequestHeaders()) if (p.first.equals(name)) return p.second;
        return null;
    }

    private String serveMp4() throws Exception {
        byte[] mp4 = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};
        // The context at "/" matches every path, so any file name under the base URL gets the same
        // small video/mp4 body.
        server = TestSupport.serve(Map.of("/", ex -> reply(ex, 200, "video/mp4", mp4)));
        return TestSupport.baseUrl(server);
    }

    /**
     * A HEAD request gets the Content-Length of the body but no body, and length -1 tells
     * HttpServer to send none. A GET writes the body, and a null body means a reply with headers
     * only, as used for the redirect and the 404.
     */
    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head && body != null) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, head || body == null ? -1 : body.length);
        if (!head && body != null) ex.getResponseBody().write(body);
        ex.close();
    }
}
