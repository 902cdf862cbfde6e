/*
 * Fetches an HLS playlist, follows a master playlist to its highest-bandwidth variant, and
 * downloads every media segment in order. It concatenates them into one cache file, writing the
 * init segment first when there is one, and decrypts AES-128 segments with a key fetched once per
 * key URI. The finished cache file is then copied into shared video storage, through MediaStore on
 * Android 10 and later or into a folder under the public Movies directory before that. download
 * runs runDownload and then saveToMediaStore on one background thread and posts every callback to
 * the main looper. All HTTP goes through fetchBytes, which sends cookies only to the playlist's
 * host.
 */
package com.mitetro.latest.version.ke;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Downloads HLS (.m3u8) streams into a single video file that gets saved
 * into the public Movies/DirectDownloader folder.
 *
 * For simple (unencrypted) streams, segments are appended into one .ts file.
 * For fragmented-MP4 (fmp4) HLS, an #EXT-X-MAP init segment is written first
 * and the result is saved as .mp4.
 * For AES-128 encrypted streams, segments are decrypted on the fly using the
 * encryption key advertised in the playlist.
 */
public class HlsDownloadManager {

    /**
     * Each method runs on the main thread through a Handler. onStarted is posted before the worker
     * starts, then onProgress once per segment, then exactly one of onSuccess or onError.
     */
    public interface DownloadCallback {
        void onStarted();

        /**
         * completed runs from 1 to total, where total is the media playlist's segment count and
         * does not include the init segment.
         */
        void onProgress(int completed, int total);

        void onSuccess(Uri savedFileUri);

        void onError(String message);
    }

    /**
     * Both timeouts apply to each HTTP request separately, so one stalled segment read fails the
     * whole download.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 20000;
    /**
     * Checked after the playlists are parsed, so a longer stream is rejected before any segment is
     * requested.
     */
    private static final int MAX_SEGMENTS = 5000;
    /**
     * Counts only redirects that fetchBytes follows by hand; once the limit is reached, a further
     * 3xx response ends as an "HTTP 3xx" IOException.
     */
    private static final int MAX_REDIRECTS = 20;

    /**
     * Captures the decimal digits after BANDWIDTH=; pickBestVariant uses only the first match on
     * the line.
     */
    private static final Pattern BANDWIDTH_PATTERN =
            Pattern.compile("BANDWIDTH=(\\d+)");
    /**
     * Captures a double-quoted URI attribute and serves both #EXT-X-KEY and #EXT-X-MAP lines.
     */
    private static final Pattern URI_ATTR_PATTERN =
            Pattern.compile("URI=\"([^\"]+)\"");
    /**
     * Captures only the hex digits after the 0x or 0X prefix, which hexStringToBytes then
     * converts.
     */
    private static final Pattern IV_ATTR_PATTERN =
            Pattern.compile("IV=0[xX]([0-9a-fA-F]+)");
    /**
     * A key tag with no METHOD attribute is treated by parseMediaPlaylist as NONE.
     */
    private static final Pattern METHOD_ATTR_PATTERN =
            Pattern.compile("METHOD=([A-Za-z0-9-]+)");

    private HlsDownloadManager() {
    }

    /**
     * Checks for ".m3u8" anywhere in the lowercased string, so a match in the query part also
     * counts; null or empty gives false.
     */
    public static boolean isHlsUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        return url.toLowerCase(Locale.US).contains(".m3u8");
    }

    /**
     * Starts downloading the HLS stream in the background and reports progress
     * and the final saved-file URI to the UI thread via {@code callback}.
     */
    public static void download(final Context appContext,
                                final String playlistUrl,
                                final String suggestedFileName,
                                final String referer,
                                final String userAgent,
                                final String cookieHeader,
                                final DownloadCallback callback) {
        // Bound to the main looper, so callbacks reach the UI thread whichever thread called
        // download.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The worker thread keeps only the application context, not the Context that was passed
        // in.
        final Context context = appContext.getApplicationContext();

        if (callback != null) {
            // Because this is posted rather than called, onStarted runs after download returns
            // when it is called on the main thread, and still before any progress post.
            mainHandler.post(callback::onStarted);
        }

        // Each call gets its own plain thread, so parallel calls write separate temp files that
        // differ only by millisecond timestamp.
        new Thread(() -> {
            File tempFile = null;
            try {
                // runDownload either returns a complete temp file or throws after deleting its
                // partial file.
                tempFile = runDownload(context, playlistUrl, referer, userAgent, cookieHeader,
                        (completed, total) -> {
                            if (callback != null) {
                                mainHandler.post(() -> callback.onProgress(completed, total));
                            }
                        });

                // saveToMediaStore reads the temp file's extension to choose the MIME type, so it
                // must get the file runDownload produced.
                Uri savedUri = saveToMediaStore(context, tempFile, suggestedFileName);

                // clean up the cache copy once it's safely in MediaStore
                tempFile.delete();

                if (callback != null) {
                    mainHandler.post(() -> callback.onSuccess(savedUri));
                }
            } catch (Exception e) {
                // A temp file exists only if runDownload returned; a failure inside runDownload
                // leaves tempFile null here, and runDownload has deleted its partial file.
                if (tempFile != null) {
                    tempFile.delete();
                }
                // Some exceptions carry no message, and toString then still gives at least the
                // exception class name.
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                if (callback != null) {
                    mainHandler.post(() -> callback.onError(msg));
                }
            }
        }, "HlsDownloadThread").start();
    }

    // ---------------------------------------------------------------------
    // Core download logic (runs off the main thread)
    // ---------------------------------------------------------------------

    private interface SegmentProgressListener {
        /**
         * Runs on the download thread after each segment is written; the listener in download
         * turns it into a main-thread post.
         */
        void onSegmentDone(int completedSegments, int totalSegments);
    }

    private static File runDownload(Context context,
                                    String playlistUrl,
                                    String referer,
                                    String userAgent,
                                    String cookieHeader,
                                    SegmentProgressListener progressListener) throws Exception {
        String currentUrl = playlistUrl;
        // The first request sends the caller's cookies unfiltered, since the playlist URL is the
        // host they belong to.
        String body = fetchText(currentUrl, referer, userAgent, cookieHeader);

        // If this is a master playlist, pick a variant and fetch its media playlist.
        if (body.contains("#EXT-X-STREAM-INF")) {
            // Only one level of master playlist is followed; the body of the chosen variant goes
            // straight to parseMediaPlaylist.
            String variantUrl = pickBestVariant(body, currentUrl);
            if (variantUrl == null) {
                throw new IOException("Could not find a playable video stream");
            }
            currentUrl = variantUrl;
            // Cookies go to the variant only when it is on the same host as the original playlist
            // URL.
            body = fetchText(currentUrl, referer, userAgent, cookiesFor(currentUrl, playlistUrl, cookieHeader));
        }

        // Relative segment, key and map URIs resolve against currentUrl, which is the variant's
        // URL rather than the master's.
        ParsedPlaylist playlist = parseMediaPlaylist(body, currentUrl);
        if (playlist.segments.isEmpty()) {
            throw new IOException("No video segments found");
        }
        if (playlist.segments.size() > MAX_SEGMENTS) {
            throw new IOException("Video stream too long");
        }

        // saveToMediaStore later reads this extension back to choose the container name and MIME
        // type.
        String extension = playlist.looksFragmentedMp4 ? ".mp4" : ".ts";
        File tempFile = new File(context.getCacheDir(),
                "hls_" + System.currentTimeMillis() + extension);

        // Holds the last fetched key and its URI, so a run of segments sharing one key costs a
        // single key request, and a changed key URI triggers a refetch.
        byte[] cachedKey = null;
        String cachedKeyUri = null;

        try (FileOutputStream out = new FileOutputStream(tempFile)) {
            // The fMP4 init segment must come before the media fragments in the file; it is not
            // counted in progress.
            if (playlist.initSegmentUri != null) {
                byte[] initBytes = fetchBytes(playlist.initSegmentUri, referer, userAgent,
                        cookiesFor(playlist.initSegmentUri, playlistUrl, cookieHeader));
                out.write(initBytes);
            }

            int total = playlist.segments.size();
            int completed = 0;

            for (HlsSegment segment : playlist.segments) {
                byte[] segmentBytes = fetchBytes(segment.uri, referer, userAgent,
                        cookiesFor(segment.uri, playlistUrl, cookieHeader));

                if (segment.encryptionKeyUri != null) {
                    if (cachedKey == null || !segment.encryptionKeyUri.equals(cachedKeyUri)) {
                        cachedKey = fetchBytes(segment.encryptionKeyUri, referer, userAgent,
                                cookiesFor(segment.encryptionKeyUri, playlistUrl, cookieHeader));
                        cachedKeyUri = segment.encryptionKeyUri;
                    }
                    // An explicit IV from the latest key tag takes precedence; otherwise the IV
                    // comes from the segment's media sequence number.
                    byte[] iv = segment.iv != null
                            ? segment.iv
                            : sequenceNumberToIv(segment.sequenceNumber);
                    // decryptAes128 removes the padding, so the segment written is shorter than
                    // the ciphertext that was downloaded.
                    segmentBytes = decryptAes128(segmentBytes, cachedKey, iv);
                }

                // Segments are written in playlist order, each held fully in memory before it is
                // written.
                out.write(segmentBytes);
                completed++;
                if (progressListener != null) {
                    progressListener.onSegmentDone(completed, total);
                }
            }
            out.flush();
        } catch (Exception e) {
            // The caller never receives a file that failed partway, so it is deleted here.
            //noinspection ResultOfMethodCallIgnored
            tempFile.delete();
            // Rethrown unchanged, so download reports the original exception's message.
            throw e;
        }

        return tempFile;
    }

    // ---------------------------------------------------------------------
    // m3u8 parsing
    // ---------------------------------------------------------------------

    private static String pickBestVariant(String masterBody, String masterUrl) {
        // Splitting on LF or CRLF and trimming each line keeps a trailing CR out of the URIs.
        String[] lines = masterBody.split("\\r?\\n");
        // Starting below zero means the first variant that has a URI is taken even when its
        // bandwidth is 0 or missing.
        int bestBandwidth = -1;
        String bestUri = null;

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (!line.startsWith("#EXT-X-STREAM-INF")) {
                continue;
            }
            // A missing BANDWIDTH, or one too large for an int, counts as 0.
            int bandwidth = 0;
            Matcher m = BANDWIDTH_PATTERN.matcher(line);
            if (m.find()) {
                try {
                    bandwidth = Integer.parseInt(m.group(1));
                } catch (NumberFormatException ignored) {
                }
            }
            // The variant URI is on the very next non-blank line.
            for (int j = i + 1; j < lines.length; j++) {
                String uriLine = lines[j].trim();
                if (uriLine.isEmpty()) continue;
                // A tag before any URI line means this variant has no URI, so it is skipped.
                if (uriLine.startsWith("#")) break;

                // Using >= lets a later variant with equal bandwidth replace an earlier one; for
                // 800000, 2500000 and 2500000 the third is picked.
                if (bandwidth >= bestBandwidth) {
                    bestBandwidth = bandwidth;
                    bestUri = resolveUrl(masterUrl, uriLine);
                }
                break;
            }
        }
        return bestUri;
    }

    /**
     * Result of parseMediaPlaylist: the segments in playlist order, an optional init segment URI,
     * and the flag that selects .mp4 over .ts.
     */
    private static class ParsedPlaylist {
        List<HlsSegment> segments = new ArrayList<>();
        String initSegmentUri;
        boolean looksFragmentedMp4;
    }

    /**
     * One media segment with the key URI and IV that were in effect at its #EXTINF; a null
     * encryptionKeyUri means the bytes are written as downloaded.
     */
    private static class HlsSegment {
        String uri;
        String encryptionKeyUri;
        byte[] iv;
        long sequenceNumber;
    }

    private static ParsedPlaylist parseMediaPlaylist(String body, String playlistUrl) throws IOException {
        ParsedPlaylist result = new ParsedPlaylist();
        String[] lines = body.split("\\r?\\n");

        // The media sequence defaults to 0 when #EXT-X-MEDIA-SEQUENCE is absent and goes up by one
        // per segment.
        long sequence = 0;
        String currentKeyUri = null;
        byte[] currentIv = null;

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) continue;

            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                // Takes the field after the first colon, so "#EXT-X-MEDIA-SEQUENCE:120" numbers
                // the first segment 120 and the next one 121.
                String[] parts = line.split(":");
                if (parts.length > 1) {
                    try {
                        sequence = Long.parseLong(parts[1].trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
            } else if (line.startsWith("#EXT-X-KEY")) {
                Matcher methodMatcher = METHOD_ATTR_PATTERN.matcher(line);
                String method = methodMatcher.find() ? methodMatcher.group(1) : "NONE";
                // METHOD=NONE clears both key and IV, so later segments are written undecrypted.
                if ("NONE".equalsIgnoreCase(method)) {
                    currentKeyUri = null;
                    currentIv = null;
                } else {
                    Matcher keyUriMatcher = URI_ATTR_PATTERN.matcher(line);
                    // A method other than NONE with no URI leaves currentKeyUri null, so the
                    // segments that follow are not decrypted.
                    currentKeyUri = keyUriMatcher.find()
                            ? resolveUrl(playlistUrl, keyUriMatcher.group(1))
                            : null;

                    Matcher ivMatcher = IV_ATTR_PATTERN.matcher(line);
                    // The IV is reset on every key tag; without IV it becomes null and the
                    // sequence-based default applies.
                    currentIv = ivMatcher.find() ? hexStringToBytes(ivMatcher.group(1)) : null;
                }
            } else if (line.startsWith("#EXT-X-MAP")) {
                Matcher mapUriMatcher = URI_ATTR_PATTERN.matcher(line);
                if (mapUriMatcher.find()) {
                    // Only the last MAP tag is kept, and a single init segment is written for the
                    // whole file.
                    result.initSegmentUri = resolveUrl(playlistUrl, mapUriMatcher.group(1));
                    result.looksFragmentedMp4 = true;
                }
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                // Any lines after ENDLIST are ignored.
                break;
            } else if (line.startsWith("#EXTINF")) {
                // The segment URI is on the next non-blank line.
                for (int j = i + 1; j < lines.length; j++) {
                    String uriLine = lines[j].trim();
                    if (uriLine.isEmpty()) continue;
                    // A tag between #EXTINF and its URI drops this entry, and the outer loop then
                    // handles that tag.
                    if (uriLine.startsWith("#")) break;

                    HlsSegment segment = new HlsSegment();
                    segment.uri = resolveUrl(playlistUrl, uriLine);
                    segment.encryptionKeyUri = currentKeyUri;
                    segment.iv = currentIv;
                    segment.sequenceNumber = sequence;
                    result.segments.add(segment);
                    sequence++;
                    // Moving i to the URI line stops the outer loop from reading that line a
                    // second time.
                    i = j;

                    if (!result.looksFragmentedMp4) {
                        String lowered = segment.uri.toLowerCase(Locale.US);
                        // Without a MAP tag, a segment URI that contains ".m4s" or ".mp4"
                        // anywhere, query included, switches the output to .mp4.
                        if (lowered.contains(".m4s") || lowered.contains(".mp4")) {
                            result.looksFragmentedMp4 = true;
                        }
                    }
                    break;
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------
    // Crypto helpers
    // ---------------------------------------------------------------------

    private static byte[] decryptAes128(byte[] data, byte[] key, byte[] iv) throws Exception {
        // The whole segment is decrypted in one doFinal. A key or IV that is not 16 bytes makes
        // init throw, and bad padding makes doFinal throw; either fails the download.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec keySpec =
                new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec =
                new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(data);
    }

    /** Per the HLS spec, when no explicit IV is given it defaults to the 128-bit big-endian media sequence number. */
    private static byte[] sequenceNumberToIv(long sequenceNumber) {
        // For example, sequence 7 gives fifteen zero bytes followed by 0x07; the upper eight bytes
        // are always zero.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(0);
        buffer.putLong(sequenceNumber);
        return buffer.array();
    }

    private static byte[] hexStringToBytes(String hex) {
        // An odd digit count gets a leading zero, so "abc" becomes "0abc" and yields the bytes
        // 0x0a and 0xbc.
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        // The array length follows the digit count, so an IV written with other than 32 hex digits
        // does not give 16 bytes.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Two hex digits parse to 0..255, and the cast keeps the low 8 bits, so "ff" is stored
            // as -1.
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    // ---------------------------------------------------------------------
    // Networking helpers
    // ---------------------------------------------------------------------

    private static String resolveUrl(String baseUrl, String maybeRelative) {
        try {
            if (maybeRelative.startsWith("http://") || maybeRelative.startsWith("https://")) {
                return maybeRelative;
            }
            URL base = new URL(baseUrl);
            // A base of ".../live/master.m3u8" with "v1/index.m3u8" gives
            // ".../live/v1/index.m3u8"; a spec beginning with "/" replaces the whole path.
            return new URL(base, maybeRelative).toString();
        } catch (Exception e) {
            // On a malformed base or spec, the input string is returned unchanged.
            return maybeRelative;
        }
    }

    private static String fetchText(String url, String referer, String userAgent, String cookieHeader) throws IOException {
        byte[] data = fetchBytes(url, referer, userAgent, cookieHeader);
        // Always decoded as UTF-8, whatever charset the response declares.
        return new String(data, "UTF-8");
    }

    /**
     * The cookies were read for the playlist's own URL, so only a URL on that host gets them.
     */
    private static String cookiesFor(String url, String playlistUrl, String cookieHeader) {
        try {
            // Only the hosts are compared, so a different scheme or port on the same host still
            // gets the cookies.
            return new URL(url).getHost().equalsIgnoreCase(new URL(playlistUrl).getHost())
                    ? cookieHeader : null;
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a URL that cannot be parsed just gets no
            // cookies.
            return null;
        }
    }

    private static byte[] fetchBytes(String url, String referer, String userAgent, String cookieHeader) throws IOException {
        return fetchBytes(url, referer, userAgent, cookieHeader, 0);
    }

    private static byte[] fetchBytes(String url, String referer, String userAgent, String cookieHeader,
                                     int redirects) throws IOException {
        HttpURLConnection connection = null;
        try {
            URL u = new URL(url);
            connection = (HttpURLConnection) u.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // HttpURLConnection does not follow redirects that switch between http and https;
            // those end as a non-2xx code below. A request with cookies follows its redirects
            // itself, below, so the cookies never reach another host.
            connection.setInstanceFollowRedirects(TextUtils.isEmpty(cookieHeader));
            connection.setRequestProperty("Accept", "*/*");
            if (!TextUtils.isEmpty(userAgent)) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (!TextUtils.isEmpty(referer)) {
                connection.setRequestProperty("Referer", referer);
            }
            if (!TextUtils.isEmpty(cookieHeader)) {
                connection.setRequestProperty("Cookie", cookieHeader);
            }

            // getResponseCode sends the request; when redirects are followed automatically, the
            // code comes from the final hop.
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Location is resolved against the current URL, so relative redirect targets work.
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                URL next = new URL(u, location);
                // A change of protocol is not followed, so the code stays 3xx and the check below
                // throws.
                if (next.getProtocol().equals(u.getProtocol())) {
                    // Cookies are checked against the URL just requested, so after a hop to
                    // another host they are null for good, and later connections follow redirects
                    // automatically.
                    return fetchBytes(next.toString(), referer, userAgent,
                            cookiesFor(next.toString(), url, cookieHeader), redirects + 1);
                }
            }
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }

            // The whole response body is buffered in memory, so each segment must fit in the heap.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                return buffer.toByteArray();
            }
        } finally {
            if (connection != null) {
                // Runs on exceptions too, and after a recursive redirect call has returned.
                connection.disconnect();
            }
        }
    }

    // ---------------------------------------------------------------------
    // MediaStore saving
    // ---------------------------------------------------------------------

    private static Uri saveToMediaStore(Context context, File tempFile, String suggestedFileName) throws Exception {
        boolean isFmp4 = tempFile.getName().endsWith(".mp4");
        String extension = isFmp4 ? ".mp4" : ".ts";
        String mimeType = isFmp4 ? "video/mp4" : "video/mp2t";

        // A null or empty suggested name gets a timestamp name that already ends with the
        // extension.
        String finalName = TextUtils.isEmpty(suggestedFileName)
                ? "video_" + System.currentTimeMillis() + extension
                : sanitizeFileName(suggestedFileName, extension);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, finalName);
            values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Video.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_MOVIES + "/DirectDownloader");
            // The pending flag hides the entry until the copy finishes and the update below clears
            // it.
            values.put(MediaStore.Video.Media.IS_PENDING, 1);

            Uri videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (videoUri == null) {
                throw new IOException("Could not create destination file");
            }
            try (OutputStream out = resolver.openOutputStream(videoUri)) {
                if (out == null) {
                    throw new IOException("Could not open destination file");
                }
                copyFile(tempFile, out);
            } catch (Exception e) {
                // The unfinished entry is removed, so no hidden, incomplete video stays behind.
                resolver.delete(videoUri, null, null);
                throw e;
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.Video.Media.IS_PENDING, 0);
            resolver.update(videoUri, done, null, null);
            return videoUri;
        } else {
            // Legacy public storage (<= Android 9).
            File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                    "DirectDownloader");
            // The folder is created on demand; if it is still absent after mkdirs, the save stops.
            if (!target.exists() && !target.mkdirs()) {
                throw new IOException("Could not create folder");
            }
            File destFile = new File(target, finalName);
            // A name already in the folder gets a number, so "clip.ts" becomes "clip (1).ts".
            String baseName = finalName.substring(0, finalName.length() - extension.length());
            for (int i = 1; destFile.exists(); i++) {
                destFile = new File(target, baseName + " (" + i + ")" + extension);
            }
            try (OutputStream out = new FileOutputStream(destFile)) {
                copyFile(tempFile, out);
            }
            return Uri.fromFile(destFile);
        }
    }

    /**
     * Closes only the input stream; the caller still owns out and closes it.
     */
    private static void copyFile(File source, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
            out.flush();
        }
    }

    private static String sanitizeFileName(String raw, String extension) {
        // Replaces backslash, slash, colon, asterisk, question mark, quote, angle brackets and
        // pipe with underscores, so "a/b:c" becomes "a_b_c.ts".
        String name = raw.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (name.isEmpty()) {
            name = "video_" + System.currentTimeMillis();
        }
        // The case-insensitive check keeps "Movie.MP4" as it is for .mp4, while "clip.mp4" given
        // .ts becomes "clip.mp4.ts".
        if (!name.toLowerCase(Locale.US).endsWith(extension)) {
            name = name + extension;
        }
        return name;
    }
}
