/*
 * Tests the trim screen: choosing a video through ACTION_GET_CONTENT, a 12-frame timeline built
 * from metadata and frames registered with the shadow MediaMetadataRetriever, range rules enforced
 * by TrimOverlayView touches, preview, and export through the content resolver. touch() and drag()
 * hand MotionEvents straight to onTouchEvent at a fixed y of 10, bypassing parent dispatch.
 * Background work is awaited with TestSupport.idleUntil, which pumps the main looper while real
 * time passes.
 */
package com.mitetro.latest.version.ke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrimTest {

    /**
     * Down time and event time are the same current uptime; the event is recycled after use, and
     * the result says whether the view consumed it.
     */
    private static boolean touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, 10f, 0);
        boolean handled = v.onTouchEvent(e);
        e.recycle();
        return handled;
    }

    /**
     * One move straight to the target, with no steps in between, then up at the target.
     */
    private static void drag(View v, float from, float to) {
        touch(v, MotionEvent.ACTION_DOWN, from);
        touch(v, MotionEvent.ACTION_MOVE, to);
        touch(v, MotionEvent.ACTION_UP, to);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Job 16: pick a video, 12 timeline frames, range rules, preview to the range's end, export to
    // Movies/DirectDownloader with the copy off the main thread.
    @Test
    public void pickTimelineAndExport() throws Exception {
        MainDashboardActivity dash = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        dash.findViewById(R.id.btnTrim).performClick();
        TrimActivity a = Robolectric.buildActivity(TrimActivity.class, shadowOf(dash).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Trim stays disabled until a video is loaded.
        assertFalse(a.findViewById(R.id.btnTrim).isEnabled());

        a.findViewById(R.id.btnPick).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());

        File video = new File(a.getCacheDir(), "in.mp4");
        try (InputStream in = getClass().getResourceAsStream("/video.mp4")) {
            Files.copy(in, video.toPath());
        }
        Uri uri = Uri.fromFile(video);
        // The shadow retriever answers only for a data source it was given, so 3000 ms and 12
        // frames at 0, 250,000 up to 2,750,000 microseconds are registered for this URI before the
        // result arrives.
        DataSource ds = DataSource.toDataSource(a, uri);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        for (int i = 0; i < 12; i++) {
            ShadowMediaMetadataRetriever.addFrame(ds, i * 250_000L, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        RecyclerView timeline = a.findViewById(R.id.rvTimeline);
        // Frames are extracted off the main thread, so the wait lasts until the adapter holds all
        // 12.
        TestSupport.idleUntil(() -> timeline.getAdapter().getItemCount() == 12);
        assertEquals("Duration: 00:03", text(a, R.id.tvDuration));
        assertEquals("Start: 00:00", text(a, R.id.tvStart));
        assertEquals("End: 00:03", text(a, R.id.tvEnd));
        assertTrue(a.findViewById(R.id.btnTrim).isEnabled());

        TrimOverlayView overlay = a.findViewById(R.id.trimOverlay);
        int w = overlay.getWidth();
        assertTrue(w > 0);
        // Dragging from the right edge to x 0 pulls the end handle left; it stays above the start
        // but must land under 1000 ms, which Trim refuses.
        drag(overlay, w, 0);
        assertTrue(overlay.getEndMs() < 1000);
        a.findViewById(R.id.btnTrim).performClick();
        assertEquals("Trim must be at least 1 second", ShadowToast.getTextOfLatestToast());

        // The drag starts at the end handle's pixel, endMs * w / 3000, and ends at the right edge,
        // restoring the full 3 s.
        drag(overlay, overlay.getEndMs() * w / 3000f, w);
        assertEquals("End: 00:03", text(a, R.id.tvEnd));
        a.findViewById(R.id.btnPlayStart).performClick();
        assertEquals("Previewing...", text(a, R.id.btnPlayStart));
        // Preview plays to the range end and then restores the button label.
        TestSupport.idleUntil(() -> "Preview Trim".equals(text(a, R.id.btnPlayStart)));
        // Robolectric's FakeMediaProvider gives the first insert id 1; the registered stream captures the bytes.
        List<Boolean> writesOnMain = new ArrayList<>();
        // Records for each write whether it ran on the main looper, so the check below can prove
        // the copy ran elsewhere.
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public synchronized void write(byte[] b, int off, int len) {
                writesOnMain.add(Looper.myLooper() == Looper.getMainLooper());
                super.write(b, off, len);
            }
        };
        // Writes to that first video row go into this stream instead of a file.
        shadowOf(a.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1"), out);
        a.findViewById(R.id.btnTrim).performClick();
        // The pick button is enabled again only when the export ends, so it marks completion.
        TestSupport.idleUntil(() -> a.findViewById(R.id.btnPick).isEnabled());

        assertEquals("Trimmed video saved successfully", ShadowToast.getTextOfLatestToast());
        ContentValues v = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Movies/DirectDownloader", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("Trim_\\d{8}_\\d{6}\\.mp4"));
        byte[] mp4 = out.toByteArray();
        // Bytes 4 to 7 of an MP4 hold the ftyp box type, so this shows the output is an MP4
        // container.
        assertEquals("ftyp", new String(mp4, 4, 4, "US-ASCII"));
        assertFalse(writesOnMain.contains(true));
    }

    // Job 16: a video whose frames cannot be read still loads, with a toast for the missing timeline.
    @Test
    public void timelineFailureToasts() throws Exception {
        // No frames or metadata are registered for this video, so the shadow retriever has nothing
        // to return for it.
        TrimActivity a = Robolectric.buildActivity(TrimActivity.class).setup().get();
        a.findViewById(R.id.btnPick).performClick();
        File video = new File(a.getCacheDir(), "in.mp4");
        try (InputStream in = getClass().getResourceAsStream("/video.mp4")) {
            Files.copy(in, video.toPath());
        }
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        TestSupport.idleUntil(() -> "Timeline preview unavailable".equals(ShadowToast.getTextOfLatestToast()));
        // The video still loads and can be trimmed without a timeline.
        assertTrue(a.findViewById(R.id.btnTrim).isEnabled());
    }

    // TrimOverlayView: a new view's range is the whole video, range clamping, start-handle drag
    // with its minimum gap, declined touches.
    @Test
    public void overlayRules() {
        TrimOverlayView v = new TrimOverlayView(RuntimeEnvironment.getApplication());
        // Laid out directly at 1000 by 100 px so x maps linearly onto the duration: at 10 s, 1 px
        // is 10 ms.
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 100);
        float density = v.getResources().getDisplayMetrics().density;

        v.setDuration(10_000);
        assertEquals(10_000, v.getEndMs());
        // Out-of-range values clamp to 0 and to the duration.
        v.setRange(-500, 20_000);
        assertEquals(0, v.getStartMs());
        assertEquals(10_000, v.getEndMs());
        // An end before the start is moved to start + 1, giving 4001.
        v.setRange(4000, 3000);
        assertEquals(4001, v.getEndMs());

        v.setRange(0, 10_000);
        List<String> calls = new ArrayList<>();
        v.setListener((s, e, fromUser) -> calls.add(s + "-" + e + "-" + fromUser));
        // A down at x 500 is declined; one at x 10 grabs the start handle.
        assertFalse(touch(v, MotionEvent.ACTION_DOWN, 500));
        assertTrue(touch(v, MotionEvent.ACTION_DOWN, 10));
        // 250 px sets the start to 2500 ms, and the listener hears it with fromUser true.
        assertTrue(touch(v, MotionEvent.ACTION_MOVE, 250));
        assertEquals(2500, v.getStartMs());
        assertEquals("2500-10000-true", calls.get(0));
        // The far-right drag is capped below the end: (1000 - 28 * density) / 1000 * 10,000, which
        // is 9720 ms at density 1.
        touch(v, MotionEvent.ACTION_MOVE, 999);
        assertTrue(touch(v, MotionEvent.ACTION_UP, 999));
        assertEquals((long) ((1000 - 28 * density) / 1000 * 10_000), v.getStartMs());
        // The down fired no callback, since the first call is the move's, so the three later
        // events bring the count to 3.
        assertEquals(3, calls.size());
    }
}
