package com.mitetro.latest.version.ke;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import java.util.Locale;

/**
 * In-app browser for the "shared_url" extra, else the site of the "platform" extra ("facebook",
 * anything else Instagram). It remembers the last media URL the page loads and downloads it on
 * request, with the page as referer and the WebView's user agent.
 */
public class BrowserActivity extends BaseActivity {

    private WebView webView;

    /**
     * Written from the WebView's loading thread and read on the main thread.
     */
    private volatile String detectedMediaUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        webView = findViewById(R.id.webView);
        Button btnDownloadDetected = findViewById(R.id.btnDownloadDetected);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // Cookies stay on so a logged-in session is kept, and DirectDownloader sends them along.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (isMediaUrl(url)) {
                    detectedMediaUrl = url;
                }
                return null;
            }
        });

        String sharedUrl = getIntent().getStringExtra("shared_url");
        String platform = getIntent().getStringExtra("platform");

        String startUrl;
        if (!TextUtils.isEmpty(sharedUrl)) {
            startUrl = sharedUrl;
        } else if ("facebook".equals(platform)) {
            startUrl = "https://m.facebook.com/";
        } else {
            startUrl = "https://www.instagram.com/";
        }
        webView.loadUrl(startUrl);

        btnDownloadDetected.setOnClickListener(v -> {
            String mediaUrl = detectedMediaUrl;
            if (mediaUrl == null) {
                Toast.makeText(this, R.string.no_media_detected, Toast.LENGTH_SHORT).show();
                return;
            }
            DirectDownloader.download(this, mediaUrl, null, webView.getUrl(),
                    webView.getSettings().getUserAgentString());
        });
    }

    private static boolean isMediaUrl(String url) {
        String u = url.toLowerCase(Locale.US);
        return u.contains(".mp4") || u.contains(".m3u8") || u.contains(".webm") || u.contains(".mov");
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
