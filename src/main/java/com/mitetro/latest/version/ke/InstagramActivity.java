/*
 * Screen that takes an Instagram link, either pasted from the clipboard or received as the
 * "shared_url" extra, checks it, and then either hands a media-file URL to DirectDownloader or
 * opens the page in BrowserActivity. onCreate wires the paste, browser and download buttons to the
 * shared text field. It starts the banner and native ad loads only after the ads SDK reports it is
 * initialised, and it offers a login tip dialog until the user opts out. The ad objects are kept
 * in fields so onPause, onResume and onDestroy can pause, resume and free them. A newly arrived
 * native ad destroys the one it replaces.
 */
package com.mitetro.latest.version.ke;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.Locale;

public class InstagramActivity extends BaseActivity {

    /**
     * The one input that the paste, browser and download actions all read or write.
     */
    private EditText etUrl;

    private FrameLayout nativeAdContainer;
    private FrameLayout bannerAdContainer;

    /**
     * The native ad on screen now, held so it can be destroyed when a newer ad replaces it or when
     * the activity ends.
     */
    private NativeAd currentNativeAd;
    /**
     * Stays null until loadBannerAd runs inside the SDK callback, which is why every lifecycle
     * method null-checks it.
     */
    private AdView bannerAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram);

        etUrl = findViewById(R.id.etUrl);
        nativeAdContainer = findViewById(R.id.nativeAdContainer);
        bannerAdContainer = findViewById(R.id.bannerAdContainer);

        // A null, empty or whitespace-only extra is ignored, so the field keeps its empty default.
        String sharedUrl = getIntent().getStringExtra("shared_url");
        if (sharedUrl != null && !sharedUrl.trim().isEmpty()) {
            etUrl.setText(sharedUrl);
        }

        Button btnPaste = findViewById(R.id.btnPaste);
        Button btnDownload = findViewById(R.id.btnDownload);
        Button btnBrowser = findViewById(R.id.btnOpenBrowser);

        btnPaste.setOnClickListener(v -> pasteLink());
        btnBrowser.setOnClickListener(v -> openInBrowserWithCurrentUrl());
        btnDownload.setOnClickListener(v -> handleDownload());

        MobileAds.initialize(this, initializationStatus -> {
            // A screen closed before the SDK is ready gets no ads, which onDestroy could not free.
            if (isDestroyed()) return;
            loadBannerAd();
            loadNativeAd();
        });

        // The dialog shows on every creation until the user ticks the checkbox and then presses
        // one of the two buttons.
        maybeShowLoginTipDialog();
    }

    private void maybeShowLoginTipDialog() {
        SharedPreferences sp = getSharedPreferences("login_tip_prefs", MODE_PRIVATE);
        boolean dismissed = sp.getBoolean("ig_login_tip_dismissed", false);
        if (dismissed) return;

        float density = getResources().getDisplayMetrics().density;
        // Converts 20 dp to pixels: at density 2.0 this gives 40 px of padding on each side.
        int pad = (int) (20 * density);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(pad, pad, pad, pad);

        TextView message = new TextView(this);
        message.setText(
                "Instagram usually requires being logged in to view and download reels or posts. " +
                        "Log in first using the button below, then come back and paste your link again."
        );
        message.setTextSize(15);
        container.addView(message);

        CheckBox dontShowAgain = new CheckBox(this);
        dontShowAgain.setText("Don't show this again");

        LinearLayout.LayoutParams cbParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        // A 16 dp gap above the checkbox, which is 48 px at density 3.0.
        cbParams.topMargin = (int) (16 * density);
        container.addView(dontShowAgain, cbParams);

        // The dialog can be cancelled with back or an outside tap, and that runs neither button
        // handler, so a ticked checkbox is then not saved.
        new AlertDialog.Builder(this)
                .setTitle("Tip: Log in for best results")
                .setView(container)
                .setCancelable(true)
                .setNegativeButton("Later", (dialog, which) -> {
                    // The checkbox is only read when a button is pressed, so ticking it alone
                    // stores nothing.
                    if (dontShowAgain.isChecked()) {
                        sp.edit().putBoolean("ig_login_tip_dismissed", true).apply();
                    }
                })
                .setPositiveButton("Open Instagram Browser to save the videos", (dialog, which) -> {
                    if (dontShowAgain.isChecked()) {
                        sp.edit().putBoolean("ig_login_tip_dismissed", true).apply();
                    }
                    // Opens the in-app browser with only the platform extra and no URL, so the
                    // user can log in first.
                    Intent intent = new Intent(this, BrowserActivity.class);
                    intent.putExtra("platform", "instagram");
                    startActivity(intent);
                })
                .show();
    }

    /**
     * Checks run in a fixed order (empty, URL shape, Instagram substring, file extension, page
     * path), and the first check that fails or matches decides the outcome. For example,
     * "instagram.com/reel/abc" passes the shape check after the https prefix is added, contains
     * "instagram.com", has no media extension and contains "/reel/", so it opens in the browser.
     */
    private void handleDownload() {
        String url = etUrl.getText().toString().trim();

        if (TextUtils.isEmpty(url)) {
            toast("Paste an Instagram link first");
            return;
        }

        if (!isValidWebUrl(url)) {
            toast("Invalid link");
            return;
        }

        if (!isInstagramUrl(url)) {
            toast("This is not an Instagram link");
            return;
        }

        // The extension test comes before the page test, so a URL that contains both ".mp4" and
        // "/reel/" goes to the direct downloader.
        if (looksLikeDirectFile(url)) {
            try {
                DirectDownloader.download(this, normalizeUrl(url), null);
                toast("Download started");
            } catch (Exception e) {
                toast("Download failed: " + e.getMessage());
            }
            return;
        }

        if (isInstagramPageLink(url)) {
            openInBrowser(url);
            toast("Opening link in browser to detect media");
            return;
        }

        toast("Unsupported Instagram link");
    }

    private boolean isValidWebUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;

        String u = url.trim();
        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            u = "https://" + u;
        }

        return Patterns.WEB_URL.matcher(u).matches();
    }

    /**
     * A lowercased substring test anywhere in the URL, so it matches the host, the path and the
     * query string alike.
     */
    static boolean isInstagramUrl(String url) {
        String u = url.toLowerCase(Locale.US);

        return u.contains("instagram.com");
    }

    /**
     * A substring test rather than a suffix test, so "...?img=a.png" also counts as a direct file.
     */
    private boolean looksLikeDirectFile(String url) {
        String u = url.toLowerCase(Locale.US);
        return u.contains(".mp4")
                || u.contains(".jpg")
                || u.contains(".jpeg")
                || u.contains(".png")
                || u.contains(".webp")
                || u.contains(".mov")
                || u.contains(".webm")
                || u.contains(".m3u8");
    }

    /**
     * The final "instagram.com/" term accepts any Instagram URL that has a slash after the host,
     * so the path terms only add matches for URLs without that substring.
     */
    private boolean isInstagramPageLink(String url) {
        String u = url.toLowerCase(Locale.US);
        return u.contains("/reel/")
                || u.contains("/p/")
                || u.contains("/tv/")
                || u.contains("/stories/")
                || u.contains("instagram.com/");
    }

    /**
     * Unlike handleDownload, this does no validation. An empty field opens the browser bare, and
     * any other text is normalised and passed on.
     */
    private void openInBrowserWithCurrentUrl() {
        String url = etUrl.getText().toString().trim();
        if (TextUtils.isEmpty(url)) {
            startActivity(new Intent(this, BrowserActivity.class));
            return;
        }
        openInBrowser(url);
    }

    private void openInBrowser(String url) {
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("shared_url", normalizeUrl(url));
        startActivity(intent);
    }

    private String normalizeUrl(String url) {
        String u = url.trim();
        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            return "https://" + u;
        }
        return u;
    }

    /**
     * Three separate exits show the same empty toast: no service or no clip, a clip with zero
     * items, and an item that yields no text.
     */
    private void pasteLink() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            toast("Clipboard is empty");
            return;
        }

        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            toast("Clipboard is empty");
            return;
        }

        // Only the first clip item is used, and coerceToText also turns URI or intent items into
        // text.
        CharSequence text = clip.getItemAt(0).coerceToText(this);
        if (text == null) {
            toast("Clipboard is empty");
            return;
        }

        // Replaces whatever was in the field rather than appending to it.
        etUrl.setText(text.toString());
    }

    /**
     * Builds an anchored adaptive banner sized for a width of 320 dp in the current orientation.
     */
    private void loadBannerAd() {
        bannerAdView = new AdView(this);
        bannerAdView.setAdUnitId(getString(R.string.admob_banner_id));
        bannerAdView.setAdSize(
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 320)
        );

        // The container is cleared first, so a repeated call does not stack banners.
        bannerAdContainer.removeAllViews();
        bannerAdContainer.addView(bannerAdView);

        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);
    }

    private void loadNativeAd() {
        AdLoader adLoader = new AdLoader.Builder(this, getString(R.string.admob_native_id))
                .forNativeAd(this::showNativeAd)
                .withNativeAdOptions(
                        new NativeAdOptions.Builder().build()
                )
                .withAdListener(new AdListener() {
                    // The empty handler means a failed request leaves the native container
                    // unchanged.
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    }
                })
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Called by AdLoader when an ad arrives. If the activity is already destroyed, the ad is freed
     * without being shown.
     */
    private void showNativeAd(NativeAd nativeAd) {
        if (isDestroyed()) {
            nativeAd.destroy();
            return;
        }

        // The previous ad is destroyed before the new one is kept, so at most one native ad is
        // held at a time.
        if (currentNativeAd != null) {
            currentNativeAd.destroy();
        }
        currentNativeAd = nativeAd;

        LayoutInflater inflater = LayoutInflater.from(this);
        // The ad view is inflated against the container for its layout params but not attached; it
        // is added only after it is filled.
        NativeAdView adView = (NativeAdView) inflater.inflate(
                R.layout.item_native_small,
                nativeAdContainer,
                false
        );

        populateNativeAdView(nativeAd, adView);

        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(adView);
    }

    /**
     * The asset views are registered with the ad view and filled first, and setNativeAd is called
     * last.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // A missing body or call-to-action is hidden rather than left showing the layout's default
        // text.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.GONE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        adView.setNativeAd(nativeAd);
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Both ad objects are freed before super.onDestroy.
        if (currentNativeAd != null) {
            currentNativeAd.destroy();
        }
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The banner is paused before the activity pauses and resumed after it resumes, mirroring
        // the lifecycle order.
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
    }
}
