/*
 * Lets the user pick a video, preview a chosen time range and save that range as a new MP4 in the
 * shared video collection. Picking builds an ExoPlayer. Its first READY state sets the full-length
 * range, enables the buttons, configures TrimOverlayView and starts thumbnail extraction. Dragging
 * the overlay's handles writes into startMs and endMs, which both preview and export read. Export
 * clips the source with a Media3 Transformer into a cache file, then copies that file into a
 * MediaStore entry made beforehand; the buttons stay locked until finishExport runs. A native ad
 * is requested once the ads SDK reports initialization.
 */
package com.mitetro.latest.version.ke;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrimActivity extends BaseActivity {

    private PlayerView playerView;
    private RecyclerView rvTimeline;
    private TrimOverlayView trimOverlay;

    private TextView tvInfo, tvStart, tvEnd, tvDuration, tvSelection;
    private Button btnPick, btnPlayStart, btnTrim;
    private ProgressBar progress;
    private FrameLayout nativeAdContainer;

    /**
     * Replaced on each pick and null until the first one, so previewTrim and the overlay listener
     * check for null before using it.
     */
    private ExoPlayer player;
    /**
     * Kept apart from the player because export builds its own clipped MediaItem from the source
     * URI rather than reading the player.
     */
    private Uri pickedVideoUri;

    /**
     * All three are in milliseconds; endMs stays 0 until the first READY state, and the buttons
     * stay disabled until then.
     */
    private long videoDurationMs = 0L;
    private long startMs = 0L;
    private long endMs = 0L;

    /**
     * Bound to the main looper so playheadUpdater reads the player and changes views on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Polls the player every 50 ms while previewing so the overlay playhead follows playback. It
     * stops rescheduling itself once the player is paused; a player still buffering after the
     * seek counts as playing.
     */
    private final Runnable playheadUpdater = new Runnable() {
        @Override
        public void run() {
            if (player == null) return;
            long pos = player.getCurrentPosition();
            trimOverlay.setPlayhead(pos);

            if (pos >= endMs) {
                player.pause();
                player.seekTo(startMs);
                trimOverlay.setPlayhead(startMs);
                btnPlayStart.setText("Preview Trim");
            } else if (player.getPlayWhenReady()) {
                uiHandler.postDelayed(this, 50);
            }
        }
    };
    private VideoFrameAdapter frameAdapter;

    /**
     * Registered as a field initializer because AndroidX requires launchers to be registered
     * before the activity starts; a cancelled pick delivers null and leaves the current video
     * loaded.
     */
    private final ActivityResultLauncher<String> pickVideoLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.GetContent(),
                    uri -> {
                        if (uri == null) return;
                        pickedVideoUri = uri;
                        loadVideo(uri);
                    }
            );

    /**
     * Held so it can be destroyed when a newer ad replaces it or when the activity is destroyed.
     */
    private NativeAd currentNativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim);

        playerView = findViewById(R.id.playerView);
        rvTimeline = findViewById(R.id.rvTimeline);
        trimOverlay = findViewById(R.id.trimOverlay);
        tvInfo = findViewById(R.id.tvInfo);
        tvStart = findViewById(R.id.tvStart);
        tvEnd = findViewById(R.id.tvEnd);
        tvDuration = findViewById(R.id.tvDuration);
        tvSelection = findViewById(R.id.tvSelection);
        btnPick = findViewById(R.id.btnPick);
        btnPlayStart = findViewById(R.id.btnPlayStart);
        btnTrim = findViewById(R.id.btnTrim);
        progress = findViewById(R.id.progress);

        nativeAdContainer = findViewById(R.id.nativeAdContainer);
        frameAdapter = new VideoFrameAdapter();
        rvTimeline.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvTimeline.setAdapter(frameAdapter);

        btnPick.setOnClickListener(v -> pickVideoLauncher.launch("video/*"));
        btnPlayStart.setOnClickListener(v -> previewTrim());
        btnTrim.setOnClickListener(v -> exportTrim());

        // Receives every handle drag. A user drag stops any preview and rewinds to the new start,
        // so the next preview begins inside the new range. setRange from loadVideo does not call
        // this listener, which is why loadVideo fills the labels itself.
        trimOverlay.setListener((newStart, newEnd, fromUser) -> {
            startMs = newStart;
            endMs = newEnd;
            tvStart.setText("Start: " + formatTime(startMs));
            tvEnd.setText("End: " + formatTime(endMs));
            updateSelectionText();

            if (fromUser && player != null) {
                player.pause();
                player.seekTo(startMs);
                trimOverlay.setPlayhead(startMs);
                btnPlayStart.setText("Preview Trim");
                stopPlayheadUpdates();
            }
        });

        // Preview and save stay off until a video reports a positive duration.
        setupControlsDisabled();

        // The ad request is made only after the SDK finishes initializing.
        MobileAds.initialize(this, initializationStatus -> loadNativeAd());
    }

    private void loadNativeAd() {
        if (nativeAdContainer == null) return;
        AdLoader adLoader = new AdLoader.Builder(this, getString(R.string.admob_native_id))
                .forNativeAd(this::showNativeAd)
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private void showNativeAd(NativeAd nativeAd) {
        // The ad can arrive after the activity is gone; it is destroyed instead of being attached
        // to a dead view.
        if (isDestroyed()) {
            nativeAd.destroy();
            return;
        }
        // Only one ad is kept: the previous one is destroyed before the new one takes its place.
        if (currentNativeAd != null) currentNativeAd.destroy();
        currentNativeAd = nativeAd;

        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.item_native_small, nativeAdContainer, false);
        populateNativeAdView(nativeAd, adView);
        // The container is cleared first so a reload shows one ad view, not a stack of them.
        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(adView);
    }

    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // Body and call-to-action are optional assets, so each view is hidden when the ad lacks
        // that text.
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

        // The ad is bound after its asset views are registered and filled.
        adView.setNativeAd(nativeAd);
    }

    private void setupControlsDisabled() {
        btnPlayStart.setEnabled(false);
        btnTrim.setEnabled(false);
    }

    private void setupControlsEnabled() {
        btnPlayStart.setEnabled(true);
        btnTrim.setEnabled(true);
    }

    /**
     * The earlier updater and player are torn down first, so only one player exists and nothing
     * polls a released one.
     */
    private void loadVideo(Uri uri) {
        stopPlayheadUpdates();
        releasePlayer();

        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        MediaItem mediaItem = MediaItem.fromUri(uri);
        player.setMediaItem(mediaItem);
        player.prepare();
        // Playback starts at once; the range and buttons are set up later by the listener once the
        // duration is known.
        player.play();

        tvInfo.setText("Video selected. Drag the handles, preview the trim, then save.");

        player.addListener(new Player.Listener() {
            // Each new player gets a new listener, so this flag makes setup run once per picked
            // video even when READY recurs after seeks or buffering.
            private boolean initialized = false;

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_READY && !initialized) {
                    initialized = true;

                    videoDurationMs = player.getDuration();
                    // An unknown duration (ExoPlayer reports a negative sentinel) or zero leaves
                    // the controls disabled.
                    if (videoDurationMs <= 0L) return;

                    startMs = 0L;
                    endMs = videoDurationMs;

                    tvDuration.setText("Duration: " + formatTime(videoDurationMs));
                    tvStart.setText("Start: " + formatTime(startMs));
                    tvEnd.setText("End: " + formatTime(endMs));
                    updateSelectionText();

                    trimOverlay.setDuration(videoDurationMs);
                    trimOverlay.setRange(startMs, endMs);
                    trimOverlay.setPlayhead(0L);

                    setupControlsEnabled();
                    // Thumbnails are requested only after playback is ready; a failure only shows
                    // a toast and the trim controls keep working.
                    loadTimelineFrames(uri);
                }
            }
        });
    }

    private void loadTimelineFrames(Uri uri) {
        // Asks for 12 evenly spaced frames; the callbacks arrive on the main thread.
        VideoFrameExtractor.extract(this, uri, 12, new VideoFrameExtractor.Callback() {
            @Override
            public void onFramesReady(List<Bitmap> frames) {
                frameAdapter.submit(frames);
            }

            @Override
            public void onError(Exception e) {
                toast("Timeline preview unavailable");
            }
        });
    }

    private void updateSelectionText() {
        // Clamped at zero so a reversed range never shows a negative length.
        long selected = Math.max(0L, endMs - startMs);
        tvSelection.setText("Selected Length: " + formatTime(selected));
    }

    /**
     * Plays from startMs and relies on playheadUpdater to pause at endMs and rewind.
     */
    private void previewTrim() {
        if (player == null) {
            toast("Pick a video first");
            return;
        }

        if (endMs <= startMs) {
            toast("End must be after start");
            return;
        }

        // Cancels any running updater before posting again so only one copy polls; it also resets
        // the button label, which is why "Previewing..." is set after it.
        stopPlayheadUpdates();
        player.seekTo(startMs);
        trimOverlay.setPlayhead(startMs);
        player.play();
        btnPlayStart.setText("Previewing...");
        uiHandler.post(playheadUpdater);
    }

    /**
     * Also serves as the general reset of the preview button label; the null check guards the
     * label when the views are not bound.
     */
    private void stopPlayheadUpdates() {
        uiHandler.removeCallbacks(playheadUpdater);
        if (btnPlayStart != null) btnPlayStart.setText("Preview Trim");
    }

    /**
     * Checks the input, locks the controls, then runs the Transformer asynchronously; every
     * outcome ends in finishExport.
     */
    private void exportTrim() {
        if (pickedVideoUri == null) {
            toast("Pick a video first");
            return;
        }

        // Example: start 4,200 ms and end 5,100 ms give 900 ms, which is rejected.
        if ((endMs - startMs) < 1000) {
            toast("Trim must be at least 1 second");
            return;
        }

        // Pick, preview and save are disabled so the source and range cannot change mid-export.
        stopPlayheadUpdates();
        progress.setVisibility(View.VISIBLE);
        btnTrim.setEnabled(false);
        btnPick.setEnabled(false);
        btnPlayStart.setEnabled(false);

        try {
            // The public entry is created before any encoding, so failing to create it aborts
            // early; later failures delete it.
            Uri outUri = createOutputVideoUri();
            if (outUri == null) throw new IllegalStateException("Cannot create output file");

            // A timestamp in the name keeps cache files from separate exports apart.
            File temp = new File(getCacheDir(), "trim_" + System.currentTimeMillis() + ".mp4");

            // The clip bounds are the overlay's current values, in milliseconds.
            MediaItem.ClippingConfiguration clip = new MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(startMs)
                    .setEndPositionMs(endMs)
                    .build();

            MediaItem inItem = new MediaItem.Builder()
                    .setUri(pickedVideoUri)
                    .setClippingConfiguration(clip)
                    .build();

            // One item inside one sequence inside one composition: the smallest structure
            // Transformer takes for a single clipped output.
            EditedMediaItem edited = new EditedMediaItem.Builder(inItem).build();

            List<EditedMediaItem> editedItems = new ArrayList<>();
            editedItems.add(edited);
            EditedMediaItemSequence sequence = new EditedMediaItemSequence.Builder(editedItems).build();
            List<EditedMediaItemSequence> sequences = new ArrayList<>();
            sequences.add(sequence);
            Composition composition = new Composition.Builder(sequences).build();

            Transformer transformer = new Transformer.Builder(this)
                    .addListener(new Transformer.Listener() {
                        @Override
                        public void onCompleted(Composition composition, ExportResult exportResult) {
                            // The copy runs off the main thread; toasts and view changes are
                            // forced back onto it.
                            new Thread(() -> {
                                String message;
                                try {
                                    copyTempToMediaStore(temp, outUri);
                                    message = "Trimmed video saved successfully";
                                } catch (Exception e) {
                                    getContentResolver().delete(outUri, null, null);
                                    message = "Save failed: " + e.getMessage();
                                }
                                //noinspection ResultOfMethodCallIgnored
                                temp.delete();
                                String finalMessage = message;
                                runOnUiThread(() -> {
                                    toast(finalMessage);
                                    finishExport();
                                });
                            }).start();
                        }

                        @Override
                        public void onError(Composition composition, ExportResult exportResult, ExportException exception) {
                            // The entry made beforehand and any partial cache file are removed.
                            getContentResolver().delete(outUri, null, null);
                            //noinspection ResultOfMethodCallIgnored
                            temp.delete();
                            runOnUiThread(() -> {
                                toast("Trim failed: " + exception.getMessage());
                                finishExport();
                            });
                        }
                    })
                    .build();

            // Returns at once; the result arrives through the listener above.
            transformer.start(composition, temp.getAbsolutePath());

        } catch (Exception e) {
            // Covers failures during setup only (insert, builders, start) and restores the locked
            // controls.
            toast("Error: " + e.getMessage());
            finishExport();
        }
    }

    /**
     * Shared exit for success, export error and setup error; undoes what exportTrim locked.
     */
    private void finishExport() {
        progress.setVisibility(View.GONE);
        btnTrim.setEnabled(true);
        btnPick.setEnabled(true);
        btnPlayStart.setEnabled(true);
        btnPlayStart.setText("Preview Trim");
    }

    private Uri createOutputVideoUri() {
        // The display name carries the local time down to the second.
        String name = "Trim_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/DirectDownloader");
        ContentResolver resolver = getContentResolver();
        // insert can return null, which exportTrim turns into an error.
        return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Streams the cache file into the entry in 8 KB chunks. Try-with-resources closes both streams
     * even on failure, and any exception reaches the caller, which then deletes the entry.
     */
    private void copyTempToMediaStore(File temp, Uri outUri) throws Exception {
        ContentResolver resolver = getContentResolver();
        try (OutputStream os = resolver.openOutputStream(outUri);
             FileInputStream is = new FileInputStream(temp)) {

            // openOutputStream can return null; throwing inside the try still closes the input
            // stream.
            if (os == null) throw new IllegalStateException("OutputStream is null");

            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            os.flush();
        }
    }

    /**
     * Truncates to whole seconds and never rolls minutes into hours: 125,400 ms gives "02:05", and
     * 3,723,000 ms gives "62:03".
     */
    private String formatTime(long ms) {
        long totalSec = ms / 1000;
        long min = totalSec / 60;
        long sec = totalSec % 60;
        return String.format(Locale.US, "%02d:%02d", min, sec);
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stops the updater first so it cannot poll a released player.
     */
    private void releasePlayer() {
        stopPlayheadUpdates();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPlayheadUpdates();
        // The player is only paused, not released, so it is still loaded if the user comes back.
        if (player != null) player.pause();
    }

    @Override
    protected void onDestroy() {
        // The ad is destroyed and the player released before the superclass teardown.
        if (currentNativeAd != null) {
            currentNativeAd.destroy();
            currentNativeAd = null;
        }
        releasePlayer();
        super.onDestroy();
    }
}
