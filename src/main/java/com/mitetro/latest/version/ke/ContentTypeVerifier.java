package com.mitetro.latest.version.ke;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks the server what a link points to before it is downloaded. The request runs on its own
 * thread and the answer is posted to the main looper.
 */
public class ContentTypeVerifier {

    private static final int TIMEOUT_MS = 15000;

    public interface Callback {
        /**
         * size is -1 when the server does not say. finalUrl is where the redirects ended. message
         * says why a link was refused.
         */
        void onResult(boolean allowed, String contentType, long size, String finalUrl, String message);
    }

    private ContentTypeVerifier() {
    }

    public static void verify(String url, Callback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(() -> {
            boolean allowed = false;
            String contentType = null;
            long size = -1;
            String finalUrl = url;
            String message;

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("HEAD");
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);

                int code = connection.getResponseCode();
                finalUrl = connection.getURL().toString();
                contentType = connection.getContentType();
                size = connection.getContentLengthLong();

                if (code >= 400) {
                    message = "The server answered HTTP " + code;
                } else if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("text/html")) {
                    message = "This link opens a web page, not a file";
                } else {
                    allowed = true;
                    message = "OK";
                }
            } catch (Exception e) {
                message = "Could not check the link: " + e.getMessage();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            boolean finalAllowed = allowed;
            String finalType = contentType;
            long finalSize = size;
            String resolvedUrl = finalUrl;
            String finalMessage = message;
            mainHandler.post(() -> callback.onResult(finalAllowed, finalType, finalSize, resolvedUrl, finalMessage));
        }, "ContentTypeVerifier").start();
    }
}
