package com.mitetro.latest.version.ke;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Holds a single app-open ad shared across the whole process, like InterstitialAdManager. isLoading
 * stops a second request while one is still in flight.
 */
public class AppOpenAdManager {

    private static AppOpenAd appOpenAd;
    private static boolean isLoading = false;

    public static void loadAd(Context context) {
        // Does nothing when an ad is already cached or a load is pending.
        if (appOpenAd != null || isLoading) return;

        isLoading = true;

        AppOpenAd.load(
                context,
                context.getString(R.string.admob_app_open_id),
                new AdRequest.Builder().build(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        appOpenAd = ad;
                        isLoading = false;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        appOpenAd = null;
                        isLoading = false;
                    }
                }
        );
    }

    /**
     * With no ad ready, a load starts and nothing is shown. Each loaded ad is shown only once.
     */
    public static void showAdIfAvailable(Activity activity) {
        if (appOpenAd == null) {
            loadAd(activity.getApplication());
            return;
        }

        AppOpenAd adToShow = appOpenAd;
        appOpenAd = null;

        adToShow.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                loadAd(activity.getApplication());
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                loadAd(activity.getApplication());
            }
        });

        adToShow.show(activity);
    }
}
