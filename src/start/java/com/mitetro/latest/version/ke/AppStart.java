package com.mitetro.latest.version.ke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageDocumentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start: launches the manifest's launcher activity under Robolectric as a phone would, lets
 * each screen settle, follows every screen the app opens, prints each screen's class and visible
 * texts and writes a PNG of it into target/screens/. It stops where the app waits for the user,
 * unless -Dclicks="Label,Label,..." names what to tap next (a view's text, or a dialog button's).
 * -Dshare="text" starts the app as a share of that text from another app would instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    private final File screens = new File("target/screens");
    private int shot = 0;

    @Test
    public void start() throws Exception {
        // As on a phone, the public Download folder lies in the external storage root.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        ExternalStorageDocumentsProvider.install();
        screens.mkdirs();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String share = System.getProperty("share");
        if (share != null) {
            // As another app's share sheet would: plain text sent to the app's receiving activity.
            launch = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .setPackage(context.getPackageName()).putExtra(Intent.EXTRA_TEXT, share);
        }
        String launcher = context.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        launch.setClassName(context, launcher);

        Deque<String> clicks = new ArrayDeque<>();
        for (String label : System.getProperty("clicks", "").split(",")) {
            if (!label.trim().isEmpty()) clicks.add(label.trim());
        }

        Activity activity = open(launch);
        while (true) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(context.getPackageName())) {
                activity = open(next);
                continue;
            }
            if (next != null) {
                System.out.println("-> the app hands off to another app: " + next);
            }
            if (clicks.isEmpty()) {
                System.out.println("== The app waits for the user on " + activity.getClass().getSimpleName());
                return;
            }
            String label = clicks.poll();
            if (!click(activity, label)) {
                System.out.println("== No \"" + label + "\" to tap on " + activity.getClass().getSimpleName());
                return;
            }
            System.out.println("-> tapped \"" + label + "\"");
            settle();
            if (shadowOf(activity).peekNextStartedActivity() == null) show(activity);
        }
    }

    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        show(activity);
        return activity;
    }

    /**
     * Runs the main looper through the next six seconds (the splash needs five), giving
     * background threads time to post back.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    private void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== Screen: " + name + (activity.isFinishing() ? " (finished)" : ""));
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        for (String text : texts) System.out.println("   " + text);
        writePng(activity.getWindow().getDecorView(), name);

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && ownedBy(dialog, activity)) {
            System.out.println("== Dialog on " + name);
            texts.clear();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            for (String text : texts) System.out.println("   " + text);
            writePng(dialog.getWindow().getDecorView(), name + "_dialog");
        }
    }

    private boolean ownedBy(Dialog dialog, Activity activity) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && context != activity) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity;
    }

    private boolean click(Activity activity, String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && ownedBy(dialog, activity) && findAndClick(dialog.getWindow().getDecorView(), label)) {
            return true;
        }
        return findAndClick(activity.getWindow().getDecorView(), label);
    }

    private boolean findAndClick(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            View target = view;
            while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            return target.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (findAndClick(group.getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    private void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }

    private void writePng(View root, String name) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File(screens, String.format("%02d_%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (screen written to " + file + ")");
    }
}
