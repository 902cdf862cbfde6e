package com.mitetro.latest.version.ke;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

/**
 * Plays the video of the "uri" extra with the "name" extra as title. The player is released when
 * the screen goes.
 */
public class VideoPlayerActivity extends BaseActivity {

    private ExoPlayer player;

    public static Intent newIntent(Context context, Uri uri, String name) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("uri", uri.toString());
        intent.putExtra("name", name);
        return intent;
    }

    protected int getLayoutId() {
        return R.layout.activity_video_player;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        String uriString = getIntent().getStringExtra("uri");
        String name = getIntent().getStringExtra("name");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(name == null ? "Video" : name);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        PlayerView playerView = findViewById(R.id.playerView);
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        if (uriString != null) {
            player.setMediaItem(MediaItem.fromUri(Uri.parse(uriString)));
            player.prepare();
            player.play();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        player.pause();
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
