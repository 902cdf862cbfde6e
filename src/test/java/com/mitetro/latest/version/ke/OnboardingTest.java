/*
 * Drives onboarding under Robolectric: the splash screen's delayed routing, the language picker
 * and the locale it applies, the platform chips, and the dashboard's launch targets. Each test
 * builds an activity through setup(), clicks its views and drains the main looper. It then reads
 * the next started intent from the activity's shadow, so a target screen only runs when a test
 * builds it from that intent. Choices and progress flags live in two SharedPreferences files,
 * app_prefs and direct_downloader_prefs, which the tests write and read back directly. The default
 * Locale is restored after each test so a changed process default cannot leak into later tests.
 */
package com.mitetro.latest.version.ke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * Captured when JUnit creates the instance, which it does once per test method before the body
     * runs, so restoreLocale puts back the default from before that test.
     */
    private final Locale savedLocale = Locale.getDefault();
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void restoreLocale() {
        Locale.setDefault(savedLocale);
    }

    /**
     * Opens the named preferences file of the application context; the activities use the same
     * file, so values they commit are visible here and vice versa.
     */
    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Creates, starts and resumes the activity with the given intent, null giving a default launch
     * intent, then drains the main looper so work posted during creation has run before any
     * assertion.
     */
    private static <T extends Activity> T build(Class<T> c, Intent intent) {
        T a = Robolectric.buildActivity(c, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Consumes the oldest unread started intent and checks it names the expected class; each call
     * takes one intent, so repeated calls walk through launches in order.
     */
    private static Intent next(Activity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Advances the looper clock in 10 ms steps, ceil(ms / 10) of them, so 4500 gives 450 steps and
     * a remainder under 10 still costs a full step.
     */
    private static void idleFor(long ms) {
        for (long t = 0; t < ms; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    // Splash waits ~5 s, then routes by the two onboarding flags and finishes.
    @Test
    public void splashRoutesByOnboardingFlags() {
        ShadowChoreographer.setPaused(true); // else each frame advances the fake clock
        // Target per round r: no flags goes to language selection, language_done alone to platform
        // selection, both flags to the dashboard.
        Class<?>[] routes = {LanguageSelectActivity.class, FavoritePlatformActivity.class,
                MainDashboardActivity.class};
        for (int r = 0; r < 3; r++) {
            // Flags are not cleared between rounds, so round 2 has both set; commit() writes
            // synchronously so the splash sees the value when it is created.
            if (r == 1) prefs("app_prefs").edit().putBoolean("language_done", true).commit();
            if (r == 2) prefs("direct_downloader_prefs").edit().putBoolean("platform_done", true).commit();
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // 4500 ms is still inside the wait, so nothing may be launched yet and the splash must
            // still be alive.
            idleFor(4500);
            assertNull(shadowOf(splash).getNextStartedActivity());
            assertFalse(splash.isFinishing());
            // The total now reaches 5500 ms, past the wait, so the route for this round must have
            // launched.
            idleFor(1000);
            next(splash, routes[r]);
            assertTrue(splash.isFinishing());
        }
    }

    // Picking French stores it, opens the platforms screen, and that screen is in French.
    @Test
    public void languageChoiceStoredAndAppliedToNextScreen() {
        LanguageSelectActivity a = build(LanguageSelectActivity.class, null);
        ViewGroup ad = a.findViewById(R.id.nativeAdContainer);
        assertEquals(1, ad.getChildCount());
        assertEquals("Sample ad", ((TextView) ad.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.tvNativePlaceholder).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.checkEnglish).getVisibility());

        // Selection is exclusive: tapping a row shows its check mark and hides the previous one.
        a.findViewById(R.id.itemFrench).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.checkFrench).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.checkEnglish).getVisibility());
        // Continue must store the code, set language_done, launch the platform screen and finish
        // this one.
        a.findViewById(R.id.btnContinue).performClick();

        assertEquals("fr", prefs("app_prefs").getString("selected_language", null));
        assertTrue(prefs("app_prefs").getBoolean("language_done", false));
        Intent i = next(a, FavoritePlatformActivity.class);
        assertTrue(a.isFinishing());
        // The next screen is built from the captured intent; its resources must already carry fr,
        // so the stored choice reaches later activities.
        FavoritePlatformActivity fav = build(FavoritePlatformActivity.class, i);
        assertEquals("fr", fav.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    // Region codes become language + country, not a language named "pt_br"; English chosen on a
    // French device is applied too.
    @Test
    public void localeHelperAppliesSavedCode() {
        // An underscore region code must become language pt plus country BR, whose tag is pt-BR.
        prefs("app_prefs").edit().putString("selected_language", "pt_BR").commit();
        Locale l = LocaleHelper.applyLocale(app).getResources().getConfiguration().getLocales().get(0);
        assertEquals("pt-BR", l.toLanguageTag());

        // The device now reports French, so the check below proves a saved en wins over a
        // differing device language.
        RuntimeEnvironment.setQualifiers("fr");
        prefs("app_prefs").edit().putString("selected_language", "en").commit();
        l = LocaleHelper.applyLocale(app).getResources().getConfiguration().getLocales().get(0);
        assertEquals("en", l.getLanguage());
    }

    // Chosen platforms are saved in tap order, then the dashboard opens after the interstitial.
    @Test
    public void platformsSavedInTapOrderThenDashboard() {
        FavoritePlatformActivity a = build(FavoritePlatformActivity.class, null);
        a.findViewById(R.id.tvTikTok).performClick();
        a.findViewById(R.id.tvFacebook).performClick();
        a.findViewById(R.id.btnContinue).performClick();
        // The dashboard launch happens in posted work, so the looper is drained before the saved
        // values and the launch are checked.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences p = prefs("direct_downloader_prefs");
        // Names are joined with comma and space in tap order, so the second-tapped chip comes
        // after the first, not in grid order.
        assertEquals("TikTok, Facebook", p.getString("favorite_platform", null));
        assertTrue(p.getBoolean("platform_done", false));
        next(a, MainDashboardActivity.class);
        assertTrue(a.isFinishing());
    }

    /**
     * Every child of the grid counts, the Select all view included, since it shares the grid
     * parent; each must show the selected or unselected color, and the chip text is the failure
     * message.
     */
    private static void assertChips(ViewGroup grid, boolean selected) {
        assertEquals(16, grid.getChildCount());
        for (int c = 0; c < grid.getChildCount(); c++) {
            TextView chip = (TextView) grid.getChildAt(c);
            assertEquals(chip.getText().toString(), selected ? 0xFFFFFFFF : 0xFF2B1500,
                    chip.getCurrentTextColor());
        }
    }

    // Chip toggling, Select all / clear, and refusing an empty choice.
    @Test
    public void chipsToggleSelectAllAndEmptyChoiceRefused() {
        FavoritePlatformActivity a = build(FavoritePlatformActivity.class, null);
        TextView fb = a.findViewById(R.id.tvFacebook);
        // One tap selects the chip and a second deselects it; the state shows only through the
        // text color.
        fb.performClick();
        assertEquals(0xFFFFFFFF, fb.getCurrentTextColor());
        fb.performClick();
        assertEquals(0xFF2B1500, fb.getCurrentTextColor());

        View all = a.findViewById(R.id.tvSelectAll);
        // The chips are the siblings of the Select all view, so its parent is the chip grid.
        ViewGroup grid = (ViewGroup) all.getParent();
        // The first tap selects every chip and the second clears them all, so the action toggles
        // on current state.
        all.performClick();
        assertChips(grid, true);
        all.performClick();
        assertChips(grid, false);

        // With nothing selected, Continue must only toast: no finish, no launch and no
        // platform_done key.
        a.findViewById(R.id.btnContinue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Select at least one platform", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(prefs("direct_downloader_prefs").contains("platform_done"));
    }

    // Every dashboard entry opens its screen with the extras that screen reads.
    @Test
    public void dashboardReachesEveryScreen() {
        MainDashboardActivity a = build(MainDashboardActivity.class, null);
        // Each row holds a button id, the expected target class and the expected app-type extra;
        // null means the extra must be absent, as getStringExtra then returns null.
        Object[][] buttons = {
                {R.id.btnFacebook, FacebookActivity.class, null},
                {R.id.btnInstagram, InstagramActivity.class, null},
                {R.id.btnWhatsApp, RecentStoriesActivity.class, "whatsapp"},
                {R.id.btnWhatsAppBusiness, RecentStoriesActivity.class, "whatsapp_business"},
                {R.id.btnTrim, TrimActivity.class, null},
                {R.id.btnDownloads, DownloadsActivity.class, null}};
        for (Object[] b : buttons) {
            a.findViewById((Integer) b[0]).performClick();
            Intent i = next(a, (Class<?>) b[1]);
            // The extra is read for every target, so screens other than the stories list must not
            // receive it.
            assertEquals(b[2], i.getStringExtra(RecentStoriesActivity.EXTRA_APP_TYPE));
        }

        RecyclerView rv = a.findViewById(R.id.rvSites);
        // Measured and laid out by hand at 1080 px wide so the row view holders exist; without
        // layout findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        assertEquals(4, rv.getAdapter().getItemCount());
        // Each row must show a non-empty name and pass that same name to the site screen.
        for (int p = 0; p < 4; p++) {
            View row = rv.findViewHolderForAdapterPosition(p).itemView;
            String name = ((TextView) row.findViewById(R.id.tvName)).getText().toString();
            assertFalse(name.isEmpty());
            row.performClick();
            Intent i = next(a, SiteDownloadActivity.class);
            assertEquals(name, i.getStringExtra(SiteDownloadActivity.EXTRA_SITE_NAME));
        }
    }
}
