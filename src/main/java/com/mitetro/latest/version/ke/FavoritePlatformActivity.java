/*
 * Lets the user pick one or more of 15 platform chips, with a Select All chip that toggles all of
 * them, then saves the choice and moves to the dashboard. Tapping a chip flips its label in
 * selectedPlatforms and restyles it. Each tap then re-checks whether all 15 labels are chosen and
 * styles Select All to match. On Continue the selection is joined in set order into one
 * comma-separated string and stored with a done flag in direct_downloader_prefs. An interstitial
 * then runs, after which MainDashboardActivity starts and this screen finishes.
 */
package com.mitetro.latest.version.ke;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.LinkedHashSet;
import java.util.Set;

public class FavoritePlatformActivity extends BaseActivity {

    /**
     * Preference file and keys written on Continue; they are public, so other classes can refer to
     * the same names.
     */
    public static final String PREFS = "direct_downloader_prefs";
    public static final String KEY_FAVORITE_PLATFORM = "favorite_platform";
    public static final String KEY_PLATFORM_DONE = "platform_done";

    /**
     * Styled like a chip but never added to selectedPlatforms; its look only mirrors whether all
     * 15 labels are selected.
     */
    private TextView tvSelectAll;

    private TextView tvFacebook;
    private TextView tvInstagram;
    private TextView tvTikTok;
    private TextView tvTwitter;
    private TextView tvLikee;
    private TextView tvRoposo;
    private TextView tvSnackVideo;
    private TextView tvWhatsApp;
    private TextView tvPinterest;
    private TextView tvTelegram;
    private TextView tvShareChat;
    private TextView tvMoj;
    private TextView tvYouTube;
    private TextView tvThreads;
    private TextView tvOther;

    private Button btnContinue;
    private FrameLayout nativeAdContainer;
    private NativeAd currentNativeAd;

    /**
     * A LinkedHashSet keeps tap order and ignores duplicates, so tapping Instagram and then
     * Facebook saves "Instagram, Facebook".
     */
    private final Set<String> selectedPlatforms = new LinkedHashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorite_platform);

        // Called in onCreate, before any Continue tap can reach InterstitialAdManager.show.
        InterstitialAdManager.init(this);

        // This callback has no isDestroyed check; showNativeAd makes that check when an ad
        // arrives.
        MobileAds.initialize(this, initializationStatus -> {
            loadNativeAd();
        });

        tvSelectAll = findViewById(R.id.tvSelectAll);

        tvFacebook = findViewById(R.id.tvFacebook);
        tvInstagram = findViewById(R.id.tvInstagram);
        tvTikTok = findViewById(R.id.tvTikTok);
        tvTwitter = findViewById(R.id.tvTwitter);
        tvLikee = findViewById(R.id.tvLikee);
        tvRoposo = findViewById(R.id.tvRoposo);
        tvSnackVideo = findViewById(R.id.tvSnackVideo);
        tvWhatsApp = findViewById(R.id.tvWhatsApp);
        tvPinterest = findViewById(R.id.tvPinterest);
        tvTelegram = findViewById(R.id.tvTelegram);
        tvShareChat = findViewById(R.id.tvShareChat);
        tvMoj = findViewById(R.id.tvMoj);
        tvYouTube = findViewById(R.id.tvYouTube);
        tvThreads = findViewById(R.id.tvThreads);
        tvOther = findViewById(R.id.tvOther);

        btnContinue = findViewById(R.id.btnContinue);
        nativeAdContainer = findViewById(R.id.nativeAdContainer);

        // Each label must match the one added in toggleSelectAll exactly. Otherwise the size check
        // in areAllSelected and the saved string would mix different spellings.
        setupSelection(tvFacebook, "Facebook");
        setupSelection(tvInstagram, "Instagram");
        setupSelection(tvTikTok, "TikTok");
        setupSelection(tvTwitter, "Twitter / X");
        setupSelection(tvLikee, "Likee");
        setupSelection(tvRoposo, "Roposo");
        setupSelection(tvSnackVideo, "Snack Video");
        setupSelection(tvWhatsApp, "WhatsApp");
        setupSelection(tvPinterest, "Pinterest");
        setupSelection(tvTelegram, "Telegram");
        setupSelection(tvShareChat, "ShareChat");
        setupSelection(tvMoj, "Moj");
        setupSelection(tvYouTube, "YouTube");
        setupSelection(tvThreads, "Threads");
        setupSelection(tvOther, "Other");

        tvSelectAll.setOnClickListener(v -> toggleSelectAll());

        setupContinue();
    }

    /**
     * The lambda captures this chip's view and label, so each chip toggles only its own entry; the
     * Select All style is refreshed after every tap.
     */
    private void setupSelection(TextView view, String value) {
        view.setOnClickListener(v -> {
            if (selectedPlatforms.contains(value)) {
                selectedPlatforms.remove(value);
                setChipUnselected(view);
            } else {
                selectedPlatforms.add(value);
                setChipSelected(view);
            }

            refreshSelectAllState();
        });
    }

    /**
     * Both branches clear the set first. Selecting all re-adds the labels in layout order, so the
     * saved string then reads Facebook, Instagram, TikTok and so on, rather than following tap
     * order.
     */
    private void toggleSelectAll() {
        if (areAllSelected()) {
            selectedPlatforms.clear();

            setChipUnselected(tvFacebook);
            setChipUnselected(tvInstagram);
            setChipUnselected(tvTikTok);
            setChipUnselected(tvTwitter);
            setChipUnselected(tvLikee);
            setChipUnselected(tvRoposo);
            setChipUnselected(tvSnackVideo);
            setChipUnselected(tvWhatsApp);
            setChipUnselected(tvPinterest);
            setChipUnselected(tvTelegram);
            setChipUnselected(tvShareChat);
            setChipUnselected(tvMoj);
            setChipUnselected(tvYouTube);
            setChipUnselected(tvThreads);
            setChipUnselected(tvOther);
            setChipUnselected(tvSelectAll);
        } else {
            selectedPlatforms.clear();

            selectedPlatforms.add("Facebook");
            selectedPlatforms.add("Instagram");
            selectedPlatforms.add("TikTok");
            selectedPlatforms.add("Twitter / X");
            selectedPlatforms.add("Likee");
            selectedPlatforms.add("Roposo");
            selectedPlatforms.add("Snack Video");
            selectedPlatforms.add("WhatsApp");
            selectedPlatforms.add("Pinterest");
            selectedPlatforms.add("Telegram");
            selectedPlatforms.add("ShareChat");
            selectedPlatforms.add("Moj");
            selectedPlatforms.add("YouTube");
            selectedPlatforms.add("Threads");
            selectedPlatforms.add("Other");

            setChipSelected(tvFacebook);
            setChipSelected(tvInstagram);
            setChipSelected(tvTikTok);
            setChipSelected(tvTwitter);
            setChipSelected(tvLikee);
            setChipSelected(tvRoposo);
            setChipSelected(tvSnackVideo);
            setChipSelected(tvWhatsApp);
            setChipSelected(tvPinterest);
            setChipSelected(tvTelegram);
            setChipSelected(tvShareChat);
            setChipSelected(tvMoj);
            setChipSelected(tvYouTube);
            setChipSelected(tvThreads);
            setChipSelected(tvOther);
            setChipSelected(tvSelectAll);
        }
    }

    /**
     * Counts labels rather than views, so this holds only while the 15 labels stay distinct; 15 is
     * the number of platform chips.
     */
    private boolean areAllSelected() {
        return selectedPlatforms.size() == 15;
    }

    private void refreshSelectAllState() {
        if (areAllSelected()) {
            setChipSelected(tvSelectAll);
        } else {
            setChipUnselected(tvSelectAll);
        }
    }

    /**
     * Selected chips get white text on the selected background; unselected chips get dark text on
     * the plain background.
     */
    private void setChipSelected(TextView view) {
        view.setBackgroundResource(R.drawable.bg_platform_chip_selected);
        view.setTextColor(0xFFFFFFFF);
    }

    private void setChipUnselected(TextView view) {
        view.setBackgroundResource(R.drawable.bg_platform_chip);
        view.setTextColor(0xFF2B1500);
    }

    private void setupContinue() {
        btnContinue.setOnClickListener(v -> {
            // At least one platform is required, and nothing is saved until then.
            if (selectedPlatforms.isEmpty()) {
                Toast.makeText(this, "Select at least one platform", Toast.LENGTH_SHORT).show();
                return;
            }

            // Puts ", " between items, so the set {Facebook, TikTok} becomes "Facebook, TikTok".
            StringBuilder result = new StringBuilder();

            for (String item : selectedPlatforms) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(item);
            }

            SharedPreferences prefs =
                    getSharedPreferences(PREFS, MODE_PRIVATE);

            // apply() writes to disk in the background, but updates the in-memory values at once,
            // so later reads in the app see them.
            prefs.edit()
                    .putString(KEY_FAVORITE_PLATFORM, result.toString())
                    .putBoolean(KEY_PLATFORM_DONE, true)
                    .apply();

            // Navigation runs inside the callback, so the dashboard opens only when
            // InterstitialAdManager calls it; finish then removes this screen from the back stack.
            InterstitialAdManager.show(this, () -> {
                startActivity(
                        new Intent(this, MainDashboardActivity.class)
                );

                finish();
            });
        });
    }

    /**
     * There is no failure listener, so a failed load leaves the container empty.
     */
    private void loadNativeAd() {
        AdLoader adLoader = new AdLoader.Builder(this, getString(R.string.admob_native_id))
                .forNativeAd(this::showNativeAd)
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Destroys any ad that arrives after the activity is destroyed, and destroys the previous ad
     * before storing the new one, so only one ad is held.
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

        NativeAdView adView = (NativeAdView) getLayoutInflater()
                .inflate(R.layout.item_native_small, nativeAdContainer, false);

        populateNativeAdView(nativeAd, adView);

        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(adView);
    }

    /**
     * Views are registered with the NativeAdView before setNativeAd binds the ad; a missing body
     * or call-to-action hides that view.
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
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        adView.setNativeAd(nativeAd);
    }

    @Override
    protected void onDestroy() {
        // The field is cleared after the ad is destroyed, so nothing can reach the freed ad later.
        if (currentNativeAd != null) {
            currentNativeAd.destroy();
            currentNativeAd = null;
        }

        super.onDestroy();
    }
}
