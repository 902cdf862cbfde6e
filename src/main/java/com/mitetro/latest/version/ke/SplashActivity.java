/*
 * Shows an animated logo and a simulated progress bar for about five seconds, then opens the first
 * setup screen the user has not finished. onCreate starts the logo animation and the progress loop
 * on one main-thread Handler and asks AppOpenAdManager to load an ad in the meantime. The loop
 * raises an eased progress value every TICK_MS until it reaches 100, then goNext reads two
 * SharedPreferences flags to choose the language screen, the platform screen or the dashboard. The
 * isFinished flag, and onDestroy removing pending callbacks, stop the loop from navigating twice
 * or ticking after the activity is destroyed.
 */
package com.mitetro.latest.version.ke;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SplashActivity extends BaseActivity {

    private static final int TOTAL_TIME_MS = 5000; // 5 sec total
    private static final int TICK_MS = 30;         // update interval

    private ProgressBar progressBar;
    private TextView tvLoading;
    private ImageView imgLogo;

    /**
     * Shared by the pulse and the progress loop, so onDestroy cancels both with one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once in goNext; each tick checks it before doing any work.
     */
    private boolean isFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        progressBar = findViewById(R.id.progressBar);
        tvLoading = findViewById(R.id.tvLoading);
        imgLogo = findViewById(R.id.imgLogo);

        startLogoAnimation();
        startFakeLoading();

        // pre-load app open ad while splash is running
        AppOpenAdManager.loadAd(getApplication());
    }

    private void startLogoAnimation() {
        imgLogo.setScaleX(0.75f);
        imgLogo.setScaleY(0.75f);
        imgLogo.setAlpha(0f);

        // The fade and scale-in take 650 ms, and the pulse below is posted at 850 ms, so it starts
        // after this animation ends.
        imgLogo.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(650)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();

        // subtle pulse
        handler.postDelayed(() -> imgLogo.animate()
                .scaleX(1.06f)
                .scaleY(1.06f)
                .setDuration(220)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> imgLogo.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(220)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .start())
                .start(), 850);
    }

    private void startFakeLoading() {
        progressBar.setProgress(0);
        tvLoading.setText("Loading...");

        // A one-element array, because the anonymous Runnable can only capture effectively final
        // locals but must change the counter.
        final int[] step = {0};
        // 5000 / 30 = 166 ticks by integer division.
        final int steps = TOTAL_TIME_MS / TICK_MS;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinished) return;

                step[0]++;

                // smooth ease-out style curve
                float t = (float) step[0] / steps;
                // Example: at tick 83, t = 0.5, p = 0.5, eased = 1 - 0.125 = 0.875, so the bar
                // shows 87 halfway through the time.
                float eased = easeOutCubic(t);
                int newProgress = (int) (eased * 100f);

                if (newProgress > 100) newProgress = 100;

                progressBar.setProgress(newProgress);

                // The thresholds split the text by progress: under 35, under 70, under 95, then
                // the final text.
                if (newProgress < 35) {
                    tvLoading.setText("Preparing...");
                } else if (newProgress < 70) {
                    tvLoading.setText("Setting up...");
                } else if (newProgress < 95) {
                    tvLoading.setText("Almost done...");
                } else {
                    tvLoading.setText("Starting...");
                }

                // At tick 166, t is 1 and progress reaches 100. At tick 165, eased is just below 1
                // and truncates to 99. Once it reaches 100 the loop stops re-posting itself.
                if (newProgress >= 100) {
                    goNext();
                } else {
                    handler.postDelayed(this, TICK_MS);
                }
            }
        });
    }

    /**
     * 1 - (1 - x)^3 rises fast and flattens near the end: 0 maps to 0 and 1 maps to 1.
     */
    private float easeOutCubic(float x) {
        float p = 1f - x;
        return 1f - (p * p * p);
    }

    private void goNext() {
        // Guard so a second call cannot start another screen.
        if (isFinished) return;
        isFinished = true;

        SharedPreferences appPrefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        boolean languageDone = appPrefs.getBoolean("language_done", false);

        SharedPreferences downloaderPrefs = getSharedPreferences("direct_downloader_prefs", MODE_PRIVATE);
        boolean platformDone = downloaderPrefs.getBoolean("platform_done", false);

        Intent intent;
        // Language setup comes first, then the platform choice, then the dashboard. The two flags
        // live in separate preference files.
        if (!languageDone) {
            intent = new Intent(this, LanguageSelectActivity.class);
        } else if (!platformDone) {
            intent = new Intent(this, FavoritePlatformActivity.class);
        } else {
            intent = new Intent(this, MainDashboardActivity.class);
        }

        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback on this handler, including the pulse and the
        // next progress tick.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
