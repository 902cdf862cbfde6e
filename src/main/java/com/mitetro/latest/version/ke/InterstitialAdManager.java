/*
 * Process-wide holder for at most one preloaded interstitial ad, kept in static fields shared by
 * every caller. init starts the SDK and a first load. load does nothing while an ad is held or a
 * request is in flight. show runs the follow-up action at once when nothing is ready; otherwise it
 * shows the held ad and runs the action when the ad is dismissed or fails to show, reloading in
 * both cases.
 */
package com.mitetro.latest.version.ke;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialAdManager {

    private static InterstitialAd interstitialAd;
    /**
     * Set before a request and cleared in both load callbacks, so only one request is ever in
     * flight.
     */
    private static boolean isLoading = false;

    public interface AdAction {
        void run();
    }

    public static void init(Context context) {
        MobileAds.initialize(context, initializationStatus -> {});
        load(context);
    }

    public static void load(Context context) {
        if (interstitialAd != null || isLoading) return;

        isLoading = true;

        InterstitialAd.load(
                context,
                context.getString(R.string.admob_interstitial_id),
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                        isLoading = false;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        interstitialAd = null;
                        isLoading = false;
                    }
                }
        );
    }

    public static void show(Activity activity, AdAction afterAdAction) {
        if (interstitialAd == null) {
            // The action runs immediately, before the reload starts, so the caller is never kept
            // waiting on a load.
            if (afterAdAction != null) afterAdAction.run();
            load(activity);
            return;
        }

        // The field is cleared before showing, so a second show call cannot display the same ad
        // twice.
        InterstitialAd adToShow = interstitialAd;
        interstitialAd = null;

        adToShow.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                load(activity);

                if (afterAdAction != null) {
                    afterAdAction.run();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                load(activity);

                if (afterAdAction != null) {
                    afterAdAction.run();
                }
            }
        });

        adToShow.show(activity);
    }
}
