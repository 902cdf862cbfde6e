package com.mitetro.latest.version.ke;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Plays one video status from the "uri" and "name" extras and lets the user save it.
 */
public class SafVideoPlayerActivity extends VideoPlayerActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_saf_video_player;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String uriString = getIntent().getStringExtra("uri");
        String name = getIntent().getStringExtra("name");

        FloatingActionButton btnSave = findViewById(R.id.btnSave);
        // Without a uri there is nothing to save, and the button does nothing.
        btnSave.setOnClickListener(v -> {
            if (uriString == null) return;

            boolean saved = StatusSafManager.saveStatusToDownloads(
                    this, new StatusFileModel(Uri.parse(uriString), name, true, 0L));

            Toast.makeText(this,
                    saved ? "Video saved successfully" : "Failed to save video",
                    Toast.LENGTH_SHORT).show();
        });
    }
}
