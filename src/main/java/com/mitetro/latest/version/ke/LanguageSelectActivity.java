/*
 * First-run screen that lets the user pick one of nine language codes from tappable cards, with
 * exactly one card highlighted at a time and English preselected. Continue stores the code and a
 * done flag in "app_prefs", opens FavoritePlatformActivity and finishes. LocaleHelper later reads
 * that same code. A native ad is loaded once the SDK is initialised and replaces a placeholder. On
 * the first resume, an app-open ad is shown if either onboarding flag is still unset.
 */
package com.mitetro.latest.version.ke;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

public class LanguageSelectActivity extends BaseActivity {

    /**
     * The prefs name and keys are public so other classes can refer to them; LocaleHelper and
     * shouldShowFirstInstallAppOpen use the same values as literals.
     */
    public static final String PREFS = "app_prefs";
    public static final String KEY_LANGUAGE = "selected_language";
    public static final String KEY_LANGUAGE_DONE = "language_done";

    private LinearLayout itemEnglish, itemFrench, itemArabic;
    private LinearLayout itemSpanishEs, itemSpanishMx, itemIndonesia, itemPortugueseBr;
    private LinearLayout itemFarsi, itemHindi;
    private ImageView checkEnglish, checkFrench, checkArabic;
    private ImageView checkSpanishEs, checkSpanishMx, checkIndonesia, checkPortugueseBr;
    private ImageView checkFarsi, checkHindi;
    private Button btnContinue;

    private FrameLayout nativeAdContainer;
    private TextView tvNativePlaceholder;

    private NativeAd currentNativeAd;

    /**
     * Defaults to "en", which matches the selectLanguage("en") call at the end of setupSelection.
     */
    private String selectedLanguage = "en";

    /**
     * Limits the app-open check to the first onResume of this instance, so returning from an ad or
     * another app does not trigger it again.
     */
    private boolean appOpenCheckedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_select);

        bindViews();
        setupSelection();

        btnContinue.setOnClickListener(v -> saveLanguage());

        // The callback does not check whether the activity is destroyed; showNativeAd does that
        // when the ad arrives.
        MobileAds.initialize(this, initializationStatus -> loadNativeAd());
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!appOpenCheckedOnce) {
            appOpenCheckedOnce = true;
            if (shouldShowFirstInstallAppOpen()) {
                AppOpenAdManager.showAdIfAvailable(this);
            }
        }
    }

    /**
     * Returns true unless both onboarding flags are set. For example, language done but platform
     * not done gives !(true && false), which is true.
     */
    private boolean shouldShowFirstInstallAppOpen() {
        SharedPreferences lang = getSharedPreferences("app_prefs", MODE_PRIVATE);
        boolean languageDone = lang.getBoolean("language_done", false);

        SharedPreferences direct = getSharedPreferences("direct_downloader_prefs", MODE_PRIVATE);
        boolean platformDone = direct.getBoolean("platform_done", false);

        return !(languageDone && platformDone);
    }

    private void bindViews() {
        itemEnglish = findViewById(R.id.itemEnglish);
        itemFrench = findViewById(R.id.itemFrench);
        itemArabic = findViewById(R.id.itemArabic);
        itemSpanishEs = findViewById(R.id.itemSpanishEs);
        itemSpanishMx = findViewById(R.id.itemSpanishMx);
        itemIndonesia = findViewById(R.id.itemIndonesia);
        itemPortugueseBr = findViewById(R.id.itemPortugueseBr);
        itemFarsi = findViewById(R.id.itemFarsi);
        itemHindi = findViewById(R.id.itemHindi);


        checkEnglish = findViewById(R.id.checkEnglish);
        checkFrench = findViewById(R.id.checkFrench);
        checkArabic = findViewById(R.id.checkArabic);
        checkSpanishEs = findViewById(R.id.checkSpanishEs);
        checkSpanishMx = findViewById(R.id.checkSpanishMx);
        checkIndonesia = findViewById(R.id.checkIndonesia);
        checkPortugueseBr = findViewById(R.id.checkPortugueseBr);
        checkFarsi = findViewById(R.id.checkFarsi);
        checkHindi = findViewById(R.id.checkHindi);
        btnContinue = findViewById(R.id.btnContinue);

        nativeAdContainer = findViewById(R.id.nativeAdContainer);
        tvNativePlaceholder = findViewById(R.id.tvNativePlaceholder);
    }

    /**
     * These codes must match the branches in selectLanguage and the cases in
     * LocaleHelper.buildLocale. Regional variants use the underscore form, such as "es_MX".
     */
    private void setupSelection() {
        itemEnglish.setOnClickListener(v -> selectLanguage("en"));
        itemFrench.setOnClickListener(v -> selectLanguage("fr"));
        itemArabic.setOnClickListener(v -> selectLanguage("ar"));

        itemSpanishEs.setOnClickListener(v -> selectLanguage("es_ES"));
        itemSpanishMx.setOnClickListener(v -> selectLanguage("es_MX"));

        itemIndonesia.setOnClickListener(v -> selectLanguage("id"));
        itemPortugueseBr.setOnClickListener(v -> selectLanguage("pt_BR"));
        itemFarsi.setOnClickListener(v -> selectLanguage("fa")); // "fa" is the code for Farsi/Persian
        itemHindi.setOnClickListener(v -> selectLanguage("hi"));

        // Preselecting English makes the highlighted card agree with selectedLanguage before the
        // user taps anything.
        selectLanguage("en");
    }

    /**
     * All nine cards are reset and then one is highlighted. A code with no branch is still stored
     * but leaves no card highlighted.
     */
    private void selectLanguage(String code) {
        selectedLanguage = code;
        resetAllCards();

        if ("en".equals(code)) {
            setSelected(itemEnglish, checkEnglish);
        } else if ("fr".equals(code)) {
            setSelected(itemFrench, checkFrench);
        } else if ("ar".equals(code)) {
            setSelected(itemArabic, checkArabic);
        } else if ("es_ES".equals(code)) {
            setSelected(itemSpanishEs, checkSpanishEs);
        } else if ("es_MX".equals(code)) {
            setSelected(itemSpanishMx, checkSpanishMx);
        } else if ("id".equals(code)) {
            setSelected(itemIndonesia, checkIndonesia);
        } else if ("pt_BR".equals(code)) {
            setSelected(itemPortugueseBr, checkPortugueseBr);
        } else if ("fa".equals(code)) {
            setSelected(itemFarsi, checkFarsi);
        } else if ("hi".equals(code)) {
            setSelected(itemHindi, checkHindi);
        }
    }

    private void resetAllCards() {
        setUnselected(itemEnglish, checkEnglish);
        setUnselected(itemFrench, checkFrench);
        setUnselected(itemArabic, checkArabic);
        setUnselected(itemSpanishEs, checkSpanishEs);
        setUnselected(itemSpanishMx, checkSpanishMx);
        setUnselected(itemIndonesia, checkIndonesia);
        setUnselected(itemPortugueseBr, checkPortugueseBr);
        setUnselected(itemFarsi, checkFarsi);
        setUnselected(itemHindi, checkHindi);
    }

    private void setSelected(LinearLayout item, ImageView check) {
        item.setBackgroundResource(R.drawable.bg_language_card_selected);
        check.setVisibility(View.VISIBLE);
    }

    private void setUnselected(LinearLayout item, ImageView check) {
        item.setBackgroundResource(R.drawable.bg_language_card);
        check.setVisibility(View.GONE);
    }

    /**
     * apply writes asynchronously. The language code and the done flag are saved together in one
     * edit.
     */
    private void saveLanguage() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        prefs.edit()
                .putString(KEY_LANGUAGE, selectedLanguage)
                .putBoolean(KEY_LANGUAGE_DONE, true)
                .apply();

        startActivity(new Intent(this, FavoritePlatformActivity.class));
        // finish removes this screen, so back from the next screen does not return to the picker.
        finish();
    }

    /**
     * No failure listener is attached, so a failed load leaves the placeholder text showing.
     */
    private void loadNativeAd() {
        AdLoader adLoader = new AdLoader.Builder(this, getString(R.string.admob_native_id))
                .forNativeAd(this::showNativeAd)
                .withNativeAdOptions(
                        new NativeAdOptions.Builder().build()
                )
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * If the activity is already destroyed, the ad is freed and never shown. Otherwise it replaces
     * and destroys any earlier ad.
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

        LayoutInflater inflater = getLayoutInflater();
        NativeAdView adView = (NativeAdView) inflater.inflate(
                R.layout.item_native_small,
                nativeAdContainer,
                false
        );

        populateNativeAdView(nativeAd, adView);

        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(adView);

        // The placeholder is null-checked, so a layout without it still works.
        if (tvNativePlaceholder != null) {
            tvNativePlaceholder.setVisibility(View.GONE);
        }
    }

    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));

        TextView headline = (TextView) adView.getHeadlineView();
        headline.setText(nativeAd.getHeadline());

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
        if (currentNativeAd != null) {
            currentNativeAd.destroy();
            // The field is cleared after destroy, so the ad cannot be destroyed a second time.
            currentNativeAd = null;
        }
        super.onDestroy();
    }
}
