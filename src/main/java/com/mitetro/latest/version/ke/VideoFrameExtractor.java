/*
 * Pulls evenly spaced thumbnails from a video on a background thread and hands the result or the
 * error to a Callback on the main thread. Each call gets its own single-thread executor and
 * retriever, so separate extractions do not share state.
 */
package com.mitetro.latest.version.ke;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoFrameExtractor {

    public interface Callback {
        void onFramesReady(List<Bitmap> frames);
        void onError(Exception e);
    }

    public static void extract(Context context, Uri uri, int frameCount, Callback callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            List<Bitmap> frames = new ArrayList<>();
            Handler main = new Handler(Looper.getMainLooper());

            try {
                retriever.setDataSource(context, uri);
                String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A missing or non-positive duration is treated as an error; non-numeric text
                // throws NumberFormatException, which the catch below also reports.
                long durationMs = durationStr == null ? 0L : Long.parseLong(durationStr);
                if (durationMs <= 0L) throw new IllegalStateException("Invalid video duration");

                // Example: 60,000 ms and 12 frames give 5,000,000 µs, so frames are taken at 0 s,
                // 5 s, up to 55 s. The max guards the division, and a count of 0 just yields an
                // empty list.
                long stepUs = (durationMs * 1000L) / Math.max(1, frameCount);
                for (int i = 0; i < frameCount; i++) {
                    long timeUs = i * stepUs;
                    // CLOSEST_SYNC returns the nearest sync frame, and null results are skipped,
                    // so the list can hold fewer than frameCount bitmaps.
                    Bitmap bmp = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (bmp != null) frames.add(bmp);
                }

                retriever.release();
                main.post(() -> callback.onFramesReady(frames));
            } catch (Exception e) {
                // Release is guarded on the failure path so a second exception cannot hide the
                // original error.
                try { retriever.release(); } catch (Exception ignored) {}
                main.post(() -> callback.onError(e));
            }
        });
        // The worker thread ends once this one extraction is done.
        executor.shutdown();
    }
}
