package com.mitetro.latest.version.ke;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Static entry point for saving a media URL. Validation and HLS routing run on the calling thread.
 * Only the video pre-check does network work on a background thread, and it posts its toast or
 * enqueue back to the main looper.
 */
public class DirectDownloader {

    private DirectDownloader() {
    }

    public static void download(Context context, String url, String fileName) {
        download(context, url, fileName, null, null);
    }

    /**
     * referer and userAgent may be null or empty. Referer then falls back to a per-host default,
     * which may itself be null so that no Referer is sent. userAgent falls back to a fixed mobile
     * browser string. A null context returns silently because every failure path needs it for a
     * toast.
     */
    public static void download(Context context, String url, String fileName, String referer, String userAgent) {

        if (context == null) {
            return;
        }

        // Any exception from parsing or routing ends as a "Download failed" toast and never
        // reaches the caller.
        try {

            if (TextUtils.isEmpty(url)) {
                Toast.makeText(context, "Download URL is empty", Toast.LENGTH_SHORT).show();
                return;
            }

            String cleanUrl = url.trim();
            Uri uri = Uri.parse(cleanUrl);

            // Only http and https pass. A URL without a scheme, such as "example.com/a.mp4",
            // parses with a null scheme and is rejected here.
            if (uri.getScheme() == null || (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))) {
                Toast.makeText(context, "Invalid download link", Toast.LENGTH_SHORT).show();
                return;
            }

            // This is checked before HLS routing, so a YouTube playlist URL is refused and never
            // reaches the segment downloader.
            if (isYouTubeUrl(cleanUrl)) {
                Toast.makeText(
                        context,
                        "YouTube downloads are not supported — YouTube blocks direct downloads.",
                        Toast.LENGTH_LONG
                ).show();
                return;
            }

            // HLS leaves here before the MIME guess, so playlists never reach the byte peek or
            // DownloadManager.
            if (HlsDownloadManager.isHlsUrl(cleanUrl)) {
                downloadHls(context, cleanUrl, fileName, referer, userAgent);
                return;
            }

            String finalMimeType = guessMimeType(cleanUrl);

            // Resolved once here so the peek and the queued request send identical headers.
            final String effectiveReferer = !TextUtils.isEmpty(referer) ? referer : buildDefaultReferer(cleanUrl);
            final String effectiveUserAgent = !TextUtils.isEmpty(userAgent) ? userAgent : defaultUserAgent();

            // For video downloads, peek at the first 64KB before queueing the OS
            // download. If it looks like a manifest, JSON, a webpage or an error
            // response, bail out with a clear message instead of silently producing
            // a tiny, unplayable file. Non-video downloads take the normal path
            // with no added latency.
            if (finalMimeType != null && finalMimeType.startsWith("video/")) {
                precheckThenEnqueue(context, uri, cleanUrl, fileName, finalMimeType, effectiveReferer, effectiveUserAgent);
            } else {
                enqueueDownload(context, uri, cleanUrl, fileName, finalMimeType, effectiveReferer, effectiveUserAgent);
            }

        } catch (Exception e) {
            Toast.makeText(context, "Download failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ------------------------------------------------------------------
    // Pre-flight content check (video downloads only)
    // ------------------------------------------------------------------
    //
    // Known media signatures (MP4 ftyp box, Matroska/WebM EBML magic, MPEG-TS
    // sync bytes) are accepted right away. Otherwise the prefix is sniffed as
    // text: a DASH manifest, JSON or an HTML page means we did not get video
    // data. A reported total size below the threshold is also rejected.
    //
    // This never proves a URL is valid — it only catches the obviously
    // unplayable cases. If the check itself fails (timeout, stream error), the
    // normal DownloadManager path runs unchanged.

    private static final int PEEK_BYTE_COUNT = 64 * 1024;
    /**
     * Used for both the connect and read timeouts. The read timeout applies to each read call, so
     * a slow stream can keep the pre-check thread busy for longer than 8 s in total.
     */
    private static final int PEEK_TIMEOUT_MS = 8000;
    /**
     * Decimal threshold of 100,000 bytes. A 99,999-byte file is reported as "97 KB" because the
     * message uses integer division by 1024.
     */
    private static final long SUSPICIOUSLY_SMALL_VIDEO_BYTES = 100_000L; // 100KB

    /**
     * Defaults to "not rejected". Only an HTTP error or a classify verdict sets
     * definitelyNotVideo, so any inconclusive peek lets the download proceed.
     */
    private static class PeekResult {
        boolean definitelyNotVideo;
        String description; // human-readable reason, set when definitelyNotVideo is true
    }

    /**
     * Starts a new thread per call for the peek and posts the outcome to the main looper, where
     * Toast and DownloadManager are used. Both lambdas hold the context until the peek finishes.
     */
    private static void precheckThenEnqueue(
            Context context,
            Uri uri,
            String cleanUrl,
            String fileName,
            String mimeType,
            String referer,
            String userAgent
    ) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(() -> {
            // peekContent catches I/O and runtime errors itself, so the post below always runs.
            PeekResult peek = peekContent(cleanUrl, referer, userAgent);

            mainHandler.post(() -> {
                if (peek.definitelyNotVideo) {
                    Toast.makeText(
                            context,
                            "This link doesn't appear to be a playable video (looks like " + peek.description
                                    + "). The platform may be using a streaming format this app doesn't support yet for this video.",
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }
                enqueueDownload(context, uri, cleanUrl, fileName, mimeType, referer, userAgent);
            });
        }, "DownloadPrecheckThread").start();
    }

    /**
     * definitelyNotVideo ends up true only for an HTTP status of 400 or more or a positive
     * classify verdict. Empty bodies, timeouts and stream errors all leave it false.
     */
    private static PeekResult peekContent(String urlString, String referer, String userAgent) {
        PeekResult result = new PeekResult();
        result.definitelyNotVideo = false;

        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(PEEK_TIMEOUT_MS);
            connection.setReadTimeout(PEEK_TIMEOUT_MS);
            // Redirects are followed so the checked bytes come from the final location.
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "*/*");
            // Request only the first ~64KB — enough to tell a playlist apart from
            // real media without downloading megabytes just to peek.
            connection.setRequestProperty("Range", "bytes=0-" + (PEEK_BYTE_COUNT - 1));

            if (!TextUtils.isEmpty(userAgent)) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (!TextUtils.isEmpty(referer)) {
                connection.setRequestProperty("Referer", referer);
            }

            // Cookies from the WebView store are attached so a session-bound URL answers the peek
            // the same way it answers the download.
            String cookies = CookieManager.getInstance().getCookie(urlString);
            if (!TextUtils.isEmpty(cookies)) {
                connection.setRequestProperty("Cookie", cookies);
            }

            int responseCode = connection.getResponseCode();

            // A 3xx that was not followed still reaches this point and is treated as inconclusive,
            // not as an error.
            if (responseCode >= 400) {
                // The server rejected the request outright — useless/expired URL.
                result.definitelyNotVideo = true;
                result.description = "an error response from the server (HTTP " + responseCode + ")";
                return result;
            }

            // Taken from headers before the body is read. -1 means the size is unknown.
            long totalSize = extractTotalSize(connection, responseCode);

            byte[] buffer = new byte[PEEK_BYTE_COUNT];
            int totalRead = 0;
            try (InputStream in = connection.getInputStream()) {
                int read;
                // A single read may return fewer bytes than asked, so the loop fills the buffer
                // until it is full or the stream ends. If the server ignores Range and answers
                // 200, at most 64 KB is read and the rest is dropped when the stream closes.
                while (totalRead < buffer.length
                        && (read = in.read(buffer, totalRead, buffer.length - totalRead)) != -1) {
                    totalRead += read;
                }
            }

            // No bytes at all is inconclusive, not a rejection.
            if (totalRead <= 0) {
                return result;
            }

            // No size known and the stream ended before the buffer filled:
            // what we read is the whole resource.
            if (totalSize <= 0 && totalRead < buffer.length) {
                // Example: with no Content-Length and 3,000 bytes read before end of stream,
                // totalSize becomes 3000. The size rule then rejects it unless a media signature
                // matched first.
                totalSize = totalRead;
            }

            classify(buffer, totalRead, totalSize, result);

        } catch (IOException | RuntimeException e) {
            // Network/stream problems during the peek shouldn't block the download —
            // fall through with result.definitelyNotVideo == false so the normal
            // DownloadManager path still runs (it has its own error handling).
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * Reads the real total resource size from the Content-Range header of a 206
     * response (returned when a Range request is honored). Returns -1 if the
     * server didn't provide one. For other responses the Content-Length is used.
     */
    private static long extractTotalSize(HttpURLConnection connection, int responseCode) {
        if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
            String contentRange = connection.getHeaderField("Content-Range");
            if (contentRange != null) {
                int slashIndex = contentRange.lastIndexOf('/');
                if (slashIndex != -1 && slashIndex < contentRange.length() - 1) {
                    String totalStr = contentRange.substring(slashIndex + 1).trim();
                    try {
                        return Long.parseLong(totalStr);
                    } catch (NumberFormatException ignored) {
                        return -1;
                    }
                }
            }
            return -1;
        }
        // For a 200 this is the full body length, or -1 when the server sends no Content-Length.
        return connection.getContentLengthLong();
    }

    /**
     * Order matters: media signatures are checked first and return with no verdict, so a genuine
     * short clip is never rejected by the size rule at the end. A rejection is recorded only by
     * setting the fields of result.
     */
    private static void classify(byte[] bytes, int length, long totalSize, PeekResult result) {
        // MP4 / fragmented MP4: an ftyp box at offset 4.
        if (length >= 8) {
            // The box layout is a 4-byte size followed by the box type, so "ftyp" sits at bytes 4
            // to 7.
            String boxType = new String(bytes, 4, 4, StandardCharsets.US_ASCII);
            if ("ftyp".equals(boxType)) {
                return; // signature confirmed — treat as OK even if small/unknown size
            }
        }

        if (length >= 4
                && (bytes[0] & 0xFF) == 0x1A && (bytes[1] & 0xFF) == 0x45
                && (bytes[2] & 0xFF) == 0xDF && (bytes[3] & 0xFF) == 0xA3) {
            // Matroska/WebM (EBML magic) — real media data.
            return;
        }

        // MPEG-2 transport stream (some HLS encodes ship raw .ts segments)
        if (length >= 376 && (bytes[0] & 0xFF) == 0x47
                && (bytes[188] & 0xFF) == 0x47) {
            // Transport stream packets are 188 bytes long and each starts with a sync byte.
            // Requiring that byte at offsets 0 and 188, and so at least 376 bytes, cuts
            // single-byte false matches.
            return;
        }

        // Not a known binary signature — fall back to content-sniffing the prefix
        // as text, since a playlist/manifest is almost guaranteed to be text.
        String text = "";
        // Only the first 512 bytes are decoded. The text is trimmed and lower-cased with
        // Locale.US, so the prefix tests below ignore case and leading whitespace.
        try {
            text = new String(bytes, 0, Math.min(length, 512), StandardCharsets.UTF_8).trim()
                    .toLowerCase(Locale.US);
        } catch (Exception ignored) {
        }

        // Any XML prologue counts as a manifest here, as does "<mpd " anywhere in the first 512
        // bytes.
        if (text.startsWith("<?xml") || text.startsWith("<mpd") || text.contains("<mpd ")) {
            result.definitelyNotVideo = true;
            result.description = "a DASH manifest, not a video file";
            return;
        }
        if (text.startsWith("{") || text.startsWith("[")) {
            result.definitelyNotVideo = true;
            result.description = "a JSON response, not a video file";
            return;
        }
        if (text.startsWith("<html") || text.startsWith("<!doctype")) {
            result.definitelyNotVideo = true;
            result.description = "a webpage, not a video file";
            return;
        }

        // If the server told us the total file size and it's suspiciously small —
        // smaller than anything a real short video should be — treat it as a failed
        // fetch even if the bytes we got aren't obviously a manifest.
        if (totalSize > 0 && totalSize < SUSPICIOUSLY_SMALL_VIDEO_BYTES) {
            // This applies only when the size is known (> 0). An unknown size of -1 never triggers
            // it.
            result.definitelyNotVideo = true;
            result.description = "too small to be a real video (" + (totalSize / 1024) + " KB)";
        }
    }

    /**
     * Runs either on the caller's thread or on the main looper after the pre-check. Failures,
     * including a missing download service, end as toasts.
     */
    private static void enqueueDownload(
            Context context,
            Uri uri,
            String cleanUrl,
            String fileName,
            String mimeType,
            String referer,
            String userAgent
    ) {
        try {
            String finalFileName = buildFileName(cleanUrl, fileName);

            DownloadManager.Request request = new DownloadManager.Request(uri);

            request.setTitle(finalFileName);
            request.setDescription("Downloading media...");
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            request.setVisibleInDownloadsUi(true);
            request.setMimeType(mimeType);
            request.setRequiresCharging(false);

            // Saves into Downloads/DirectDownloader, the folder DownloadsActivity lists, using the
            // final file name.
            request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "DirectDownloader/" + finalFileName
            );

            // Forward the headers the source page would send (Referer,
            // User-Agent, cookies).
            if (!TextUtils.isEmpty(referer)) {
                request.addRequestHeader("Referer", referer);
            }

            if (!TextUtils.isEmpty(userAgent)) {
                request.addRequestHeader("User-Agent", userAgent);
            }

            // Cookies are read again at enqueue time, so changes made to the WebView store since
            // the peek are picked up.
            String cookies = CookieManager.getInstance().getCookie(cleanUrl);
            if (!TextUtils.isEmpty(cookies)) {
                request.addRequestHeader("Cookie", cookies);
            }

            request.addRequestHeader("Accept", "*/*");
            request.addRequestHeader("Connection", "keep-alive");

            DownloadManager manager =
                    (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            // getSystemService can return null. That case gets its own toast before any call on
            // manager.
            if (manager == null) {
                Toast.makeText(context, "Download service unavailable", Toast.LENGTH_SHORT).show();
                return;
            }

            manager.enqueue(request);

            Toast.makeText(context, "Download started", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Toast.makeText(context, "Download failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private static String defaultUserAgent() {
        return "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    }

    /**
     * Uses the same fallbacks as download, and adds cookies for the playlist URL so HLS requests
     * carry the same headers as direct ones. The callback methods produce the user-facing toasts.
     */
    private static void downloadHls(Context context, String url, String fileName, String referer, String userAgent) {
        String effectiveReferer = !TextUtils.isEmpty(referer) ? referer : buildDefaultReferer(url);
        String effectiveUserAgent = !TextUtils.isEmpty(userAgent) ? userAgent : defaultUserAgent();
        String cookies = CookieManager.getInstance().getCookie(url);

        HlsDownloadManager.download(context, url, fileName, effectiveReferer, effectiveUserAgent, cookies,
                new HlsDownloadManager.DownloadCallback() {
                    @Override
                    public void onStarted() {
                        Toast.makeText(context, "Preparing video, this may take a moment...", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onProgress(int completedSegments, int totalSegments) {
                        // No per-segment toast — would spam the user for long videos.
                    }

                    @Override
                    public void onSuccess(Uri savedUri) {
                        Toast.makeText(context, "Video saved successfully", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String message) {
                        Toast.makeText(context, "Download failed: " + message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * A caller-supplied name keeps its extension if it ends in one of the listed ones; otherwise
     * it gains the one guessed from the URL. For example, "clip" with ".../a.webm" gives
     * "clip.webm", while "clip.mkv" with no known extension in the URL gives "clip.mkv.mp4".
     */
    private static String buildFileName(String url, String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            return ensureExtension(fileName, guessExtension(url));
        }

        // Without a name, guessFileName's result is used only if it contains a dot. Otherwise a
        // name of the form "video_<millis>.mp4" is built.
        String guessed = URLUtil.guessFileName(url, null, guessMimeType(url));

        if (!TextUtils.isEmpty(guessed) && guessed.contains(".")) {
            return guessed;
        }

        return "video_" + System.currentTimeMillis() + guessExtension(url);
    }

    /**
     * The extension check ignores case, but the returned name keeps its original case.
     */
    private static String ensureExtension(String name, String extension) {
        if (TextUtils.isEmpty(name)) {
            return "video_" + System.currentTimeMillis() + extension;
        }

        String lower = name.toLowerCase(Locale.US);

        if (
                lower.endsWith(".mp4")
                        || lower.endsWith(".m4v")
                        || lower.endsWith(".webm")
                        || lower.endsWith(".mov")
                        || lower.endsWith(".jpg")
                        || lower.endsWith(".jpeg")
                        || lower.endsWith(".png")
                        || lower.endsWith(".webp")
        ) {
            return name;
        }

        return name + extension;
    }

    /**
     * Substring match over the whole URL, query included. The first hit in this order wins, and
     * every miss falls back to ".mp4".
     */
    private static String guessExtension(String url) {
        String u = url.toLowerCase(Locale.US);

        if (u.contains(".mp4")) return ".mp4";
        if (u.contains(".m4v")) return ".m4v";
        if (u.contains(".webm")) return ".webm";
        if (u.contains(".mov")) return ".mov";
        if (u.contains(".jpg")) return ".jpg";
        if (u.contains(".jpeg")) return ".jpeg";
        if (u.contains(".png")) return ".png";
        if (u.contains(".webp")) return ".webp";

        if (u.contains("mime=video") || u.contains("mime_type=video")) return ".mp4";

        if (u.contains("fbcdn.net")) return ".mp4";

        return ".mp4";
    }

    /**
     * Uses the same substring rule. The result decides whether the pre-check runs, since only
     * "video/" types are peeked, and an unmatched URL is treated as "video/mp4".
     */
    private static String guessMimeType(String url) {
        String u = url.toLowerCase(Locale.US);

        if (u.contains(".jpg")) return "image/jpeg";
        if (u.contains(".jpeg")) return "image/jpeg";
        if (u.contains(".png")) return "image/png";
        if (u.contains(".webp")) return "image/webp";
        if (u.contains(".webm")) return "video/webm";
        if (u.contains(".mov")) return "video/quicktime";
        if (u.contains(".m3u8")) return "application/x-mpegURL";
        if (u.contains(".pdf")) return "application/pdf";
        if (u.contains(".zip")) return "application/zip";
        if (u.contains(".mp3")) return "audio/mpeg";
        if (u.contains(".m4a")) return "audio/mp4";
        if (u.contains(".apk")) return "application/vnd.android.package-archive";

        return "video/mp4";
    }

    /**
     * Matches anywhere in the URL, so a link that mentions a YouTube host only in its query is
     * also refused.
     */
    private static boolean isYouTubeUrl(String url) {
        String u = url.toLowerCase(Locale.US);

        return u.contains("youtube.com")
                || u.contains("youtu.be")
                || u.contains("googlevideo.com")
                || u.contains("ytimg.com")
                || u.contains("source=youtube");
    }

    /**
     * Returns null when no host matches, and callers then send no Referer header.
     */
    private static String buildDefaultReferer(String url) {
        String u = url.toLowerCase(Locale.US);

        if (u.contains("facebook.com") || u.contains("fbcdn.net") || u.contains("fb.watch")) {
            return "https://www.facebook.com/";
        }

        if (u.contains("instagram.com") || u.contains("cdninstagram.com")) {
            return "https://www.instagram.com/";
        }

        if (u.contains("tiktok.com") || u.contains("tiktokcdn") || u.contains("tiktokv.com") || u.contains("ibyteimg.com")) {
            return "https://www.tiktok.com/";
        }

        if (u.contains("twitter.com") || u.contains("x.com") || u.contains("twimg.com")) {
            return "https://twitter.com/";
        }

        if (u.contains("snackvideo") || u.contains("sck.io") || u.contains("snack.video")) {
            return "https://www.snackvideo.com/";
        }

        return null;
    }
}
