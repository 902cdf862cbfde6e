/*
 * Shows one image status from the "uri" and "name" extras and lets the user save it. onCreate
 * rebuilds a StatusFileModel from those extras and shows the image with Glide. The floating button
 * passes that model to StatusSafManager.saveStatusToDownloads and reports the result in a toast.
 * Without a uri extra no model is built, so the image stays empty and the save button does
 * nothing.
 */
package com.mitetro.latest.version.ke;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class SafImageViewerActivity extends BaseActivity {

    /**
     * Built only when the uri extra exists; stays null otherwise, which the save click checks
     * before saving.
     */
    private StatusFileModel currentModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_saf_image_viewer);

        ImageView imageView =
                findViewById(R.id.imageView);

        FloatingActionButton btnSave =
                findViewById(R.id.btnSave);

        String uriString =
                getIntent().getStringExtra("uri");

        String name =
                getIntent().getStringExtra("name");

        if (getSupportActionBar() != null) {

            // Falls back to "Image Status" when the caller sent no name.
            getSupportActionBar().setTitle(
                    name == null ? "Image Status" : name);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (uriString != null) {

            Uri uri = Uri.parse(uriString);

            currentModel = new StatusFileModel(
                    uri,
                    name,
                    false,
                    0L
            );

            Glide.with(this)
                    .load(uri)
                    .into(imageView);
        }

        // The save runs on the click itself, and its boolean result picks the toast text.
        btnSave.setOnClickListener(v -> {

            if (currentModel != null) {

                boolean saved =
                        StatusSafManager.saveStatusToDownloads(
                                this,
                                currentModel
                        );

                Toast.makeText(
                        this,
                        saved ?
                                "Image saved successfully" :
                                "Failed to save image",
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    /**
     * The Up arrow only finishes this activity, returning to whatever started it.
     */
    @Override
    public boolean onSupportNavigateUp() {

        finish();

        return true;
    }
}
