/*
 * Takes a Facebook link that is typed, pasted or passed in the "shared_url" intent extra, and
 * either starts a direct download or opens BrowserActivity tagged "facebook" to find the video on
 * the page. handleDownload trims and normalizes the text, then checks it in a fixed order: valid
 * web URL, Facebook host, direct media file, then page link. Banner and native ads load only after
 * MobileAds initialization finishes. Both ads are kept in fields so the lifecycle methods can
 * pause, resume and destroy them. A login tip dialog appears on every onCreate until the user
 * dismisses it with its checkbox ticked.
 */
package com.mitetro.latest.version.ke;

import android.content.ClipData;
import android.content.ClipboardManager;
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

public class FacebookActivity extends BaseActivity {

    /**
     * Input for the link, filled from the share extra, the clipboard or typing; the download
     * button and the browser button both read it.
     */
    private EditText etUrl;
    private FrameLayout nativeAdContainer;
    private FrameLayout bannerAdContainer;

    /**
     * Created in loadBannerAd, so it stays null until the SDK has initialized; that is why the
     * lifecycle methods check it for null.
     */
    private AdView bannerAdView;
    /**
     * The native ad currently shown; showNativeAd destroys it before replacing it, and onDestroy
     * frees it.
     */
    private NativeAd currentNativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_facebook);

        etUrl = findViewById(R.id.etUrl);
        nativeAdContainer = findViewById(R.id.nativeAdContainer);
        bannerAdContainer = findViewById(R.id.bannerAdContainer);

        // A link shared into the app is only put into the field here; nothing downloads until the
        // user taps Download.
        String sharedUrl = getIntent().getStringExtra("shared_url");
        if (!TextUtils.isEmpty(sharedUrl)) {
            etUrl.setText(sharedUrl.trim());
        }

        Button btnPaste = findViewById(R.id.btnPaste);
        Button btnDownload = findViewById(R.id.btnDownload);
        Button btnBrowser = findViewById(R.id.btnOpenBrowser);

        btnPaste.setOnClickListener(v -> pasteLink());
        btnDownload.setOnClickListener(v -> handleDownload());
        btnBrowser.setOnClickListener(v -> openInBrowserWithCurrentUrl());

        // Both ad requests are made inside this callback, so no load starts before the SDK is
        // ready.
        MobileAds.initialize(this, initializationStatus -> {
            // A screen closed before the SDK is ready gets no ads, which onDestroy could not free.
            if (isDestroyed()) return;
            loadBannerAd();
            loadNativeAd();
        });

        maybeShowLoginTipDialog();
    }

    /**
     * Skips the tip when the flag in login_tip_prefs is set. The flag is written only when a
     * dialog button is tapped with the checkbox ticked, so closing the cancelable dialog with back
     * or an outside tap leaves it unset.
     */
    private void maybeShowLoginTipDialog() {
        SharedPreferences prefs = getSharedPreferences("login_tip_prefs", MODE_PRIVATE);

        boolean dismissed = prefs.getBoolean("fb_login_tip_dismissed", false);
        if (dismissed) return;

        float density = getResources().getDisplayMetrics().density;
        // Converts 20 dp to pixels; at a density of 2.0 this gives 40 px of padding on each side.
        int padding = (int) (20 * density);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(this);
        message.setText(
                "Some Facebook videos can only be downloaded while logged into your Facebook account. " +
                        "If a download fails or saves a broken file, log in first using the button below, then come back and paste your link again."
        );
        message.setTextSize(15);
        container.addView(message);

        CheckBox dontShowAgain = new CheckBox(this);
        dontShowAgain.setText("Don't show this again");
        LinearLayout.LayoutParams cbParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cbParams.topMargin = (int) (16 * density);
        container.addView(dontShowAgain, cbParams);

        new AlertDialog.Builder(this)
                .setTitle("Tip: Log in for best results")
                .setView(container)
                .setCancelable(true)
                .setNegativeButton("Later", (dialog, which) -> {
                    if (dontShowAgain.isChecked()) {
                        prefs.edit().putBoolean("fb_login_tip_dismissed", true).apply();
                    }
                })
                .setPositiveButton("Open Facebook Browser to save the videos", (dialog, which) -> {
                    if (dontShowAgain.isChecked()) {
                        prefs.edit().putBoolean("fb_login_tip_dismissed", true).apply();
                    }

                    // Opens the in-app browser with no URL, so the user can log in before pasting
                    // the link again.
                    Intent intent = new Intent(this, BrowserActivity.class);
                    intent.putExtra("platform", "facebook");
                    startActivity(intent);
                })
                .show();
    }

    /**
     * The order of checks matters: a link containing both facebook.com and .mp4 counts as direct
     * media and is downloaded, never sent to the browser.
     */
    private void handleDownload() {

        String raw = etUrl.getText().toString().trim();

        if (TextUtils.isEmpty(raw)) {
            toast("Paste a Facebook video or reel link first");
            return;
        }

        String url = normalizeUrl(raw);

        if (!isValidWebUrl(url)) {
            toast("Invalid Facebook link");
            return;
        }

        if (!isFacebookUrl(url)) {
            toast("This is not a Facebook link");
            return;
        }

        if (looksLikeDirectMedia(url)) {

            try {
                // Any exception from the downloader is caught and its message shown as a toast, so
                // a failed start does not end the activity.
                DirectDownloader.download(
                        this,
                        url,
                        null,
                        "https://www.facebook.com/",
                        null
                );
                toast("Download started");
            } catch (Exception e) {
                toast("Download failed: " + e.getMessage());
            }

            return;
        }

        if (isSupportedFacebookPageLink(url)) {
            openBrowserForDetection(url);
            toast("Opening Facebook page to detect video...");
            return;
        }

        toast("Unsupported Facebook link format");
    }

    /**
     * Sends the URL under the same "shared_url" extra name this activity reads, together with the
     * platform tag.
     */
    private void openBrowserForDetection(String url) {

        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("shared_url", url);
        intent.putExtra("platform", "facebook");

        startActivity(intent);
    }

    /**
     * An empty field opens the browser with no URL. A non-empty one only has to pass the web URL
     * check, not isFacebookUrl, before it is handed over.
     */
    private void openInBrowserWithCurrentUrl() {

        String raw = etUrl.getText().toString().trim();

        if (TextUtils.isEmpty(raw)) {

            Intent intent = new Intent(this, BrowserActivity.class);
            intent.putExtra("platform", "facebook");

            startActivity(intent);
            return;
        }

        String url = normalizeUrl(raw);

        if (!isValidWebUrl(url)) {
            toast("Invalid Facebook link");
            return;
        }

        openBrowserForDetection(url);
    }

    private boolean isValidWebUrl(String url) {
        return !TextUtils.isEmpty(url) &&
                Patterns.WEB_URL.matcher(url).matches();
    }

    private String normalizeUrl(String url) {

        String u = url.trim();

        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            u = "https://" + u;
        }

        return u;
    }

    /**
     * Matches substrings of the lowercased URL, so these hosts may appear anywhere in it,
     * including in a path or query.
     */
    private boolean isFacebookUrl(String url) {

        String u = url.toLowerCase(Locale.US);

        return u.contains("facebook.com") ||
                u.contains("fb.watch") ||
                u.contains("fbcdn.net") ||
                u.contains("m.facebook.com") ||
                u.contains("web.facebook.com");
    }

    /**
     * Any URL containing fbcdn.net counts as direct media, whatever its extension.
     */
    private boolean looksLikeDirectMedia(String url) {

        String u = url.toLowerCase(Locale.US);

        return u.contains(".mp4") ||
                u.contains(".m3u8") ||
                u.contains(".webm") ||
                u.contains(".mov") ||
                u.contains("video.xx.fbcdn.net") ||
                u.contains("fbcdn.net");
    }

    private boolean isSupportedFacebookPageLink(String url) {

        String u = url.toLowerCase(Locale.US);

        return u.contains("facebook.com/reel/") ||
                u.contains("facebook.com/share/r/") ||
                u.contains("facebook.com/share/v/") ||
                u.contains("facebook.com/watch") ||
                u.contains("facebook.com/video.php") ||
                u.contains("/videos/") ||
                u.contains("fb.watch/") ||
                u.contains("m.facebook.com/") ||
                u.contains("web.facebook.com/") ||
                u.contains("facebook.com/");
    }

    /**
     * Takes only the first clip item. coerceToText turns items that are not text, such as URIs,
     * into text, and the cursor is then moved to the end.
     */
    private void pasteLink() {

        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            toast("Clipboard is empty");
            return;
        }

        ClipData clip = clipboard.getPrimaryClip();

        if (clip == null || clip.getItemCount() == 0) {
            toast("Clipboard is empty");
            return;
        }

        CharSequence text =
                clip.getItemAt(0).coerceToText(this);

        if (text == null) {
            toast("Clipboard is empty");
            return;
        }

        etUrl.setText(text.toString().trim());
        etUrl.setSelection(etUrl.getText().length());
    }

    /**
     * Builds a new AdView on each call, and removeAllViews leaves only one banner in the
     * container. The adaptive height is computed for a 320 dp width in the current orientation.
     */
    private void loadBannerAd() {

        bannerAdView = new AdView(this);

        bannerAdView.setAdUnitId(
                getString(R.string.admob_banner_id)
        );

        bannerAdView.setAdSize(
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 320)
        );

        bannerAdContainer.removeAllViews();
        bannerAdContainer.addView(bannerAdView);

        AdRequest adRequest = new AdRequest.Builder().build();

        bannerAdView.loadAd(adRequest);
    }

    private void loadNativeAd() {

        // showNativeAd receives each ad that loads. The failure callback below is empty, so a
        // failed load leaves the container as it was.
        AdLoader adLoader = new AdLoader.Builder(
                this,
                getString(R.string.admob_native_id)
        )
                .forNativeAd(this::showNativeAd)
                .withNativeAdOptions(
                        new NativeAdOptions.Builder().build()
                )
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                    }
                })
                .build();

        AdRequest adRequest = new AdRequest.Builder().build();

        adLoader.loadAd(adRequest);
    }

    /**
     * An ad that arrives after the activity is destroyed is destroyed at once, because onDestroy
     * has already run and will not free it. Otherwise the previous ad is destroyed before the new
     * one takes its place.
     */
    private void showNativeAd(NativeAd nativeAd) {

        if (isDestroyed()) {
            nativeAd.destroy();
            return;
        }

        if (currentNativeAd != null) {
            currentNativeAd.destroy();
        }

        currentNativeAd = nativeAd;

        // Inflated with the container as parent but not attached, so its layout params apply; it
        // is added only after it has been populated.
        NativeAdView adView =
                (NativeAdView) LayoutInflater.from(this)
                        .inflate(R.layout.item_native_small, nativeAdContainer, false);

        populateNativeAdView(nativeAd, adView);

        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(adView);
    }

    /**
     * Asset views are registered before setNativeAd binds the ad. A null body or call-to-action
     * hides the matching view, and VISIBLE is set explicitly otherwise.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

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
            ((Button) adView.getCallToActionView()).setText(
                    nativeAd.getCallToAction()
            );
        }

        adView.setNativeAd(nativeAd);
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The banner is paused before super.onPause and resumed after super.onResume.
     */
    @Override
    protected void onPause() {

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

    /**
     * Frees both ads; either field may still be null if SDK initialization never finished.
     */
    @Override
    protected void onDestroy() {

        if (currentNativeAd != null) {
            currentNativeAd.destroy();
        }

        if (bannerAdView != null) {
            bannerAdView.destroy();
        }

        super.onDestroy();
    }
}
