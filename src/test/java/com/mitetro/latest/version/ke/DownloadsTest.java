/*
 * Robolectric tests for the downloads library screen, which lists files under
 * Downloads/DirectDownloader and offers Open, Share, Rename and Delete from each row's menu. Each
 * test first writes files with chosen modification times through file(), then opens the screen the
 * way a user would, through the dashboard's Downloads button. It then drives a row's popup menu
 * with menu() and any dialog with confirm(), and checks the started intents, the files on disk and
 * the rows. setUp runs before each test and points external storage at the real parent of the
 * public Downloads folder, so the app and the tests look in the same place.
 */
package com.mitetro.latest.version.ke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private File dir;

    @Before
    public void setUp() throws Exception {
        // Runs before any file is written or screen opened, so each test starts from the
        // TestSupport reset rather than whatever an earlier test left.
        TestSupport.resetFileProviderCache();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Robolectric's external storage root differs from the public folders' parent; align them as on a phone.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        // Every helper below resolves its paths against this folder, so files written here are
        // what the screen should list.
        dir = new File(downloads, "DirectDownloader");
    }

    /**
     * Taking the intent from the dashboard button, rather than building it here, also checks that
     * the button targets DownloadsActivity; the final idle lets any work the screen posts while
     * loading its list finish before the caller asserts.
     */
    private DownloadsActivity open() {
        MainDashboardActivity dash = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        dash.findViewById(R.id.btnDownloads).performClick();
        Intent intent = shadowOf(dash).getNextStartedActivity();
        DownloadsActivity a = Robolectric.buildActivity(DownloadsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * A video copies the bundled /video.mp4 resource so the player can really decode it; any other
     * file is 2048 zero bytes, which formatBytes shows as "2.0 KB". The modification time set last
     * decides the row order.
     */
    private File file(String path, long modified, boolean video) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        if (video) {
            try (InputStream in = getClass().getResourceAsStream("/video.mp4")) {
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } else {
            Files.write(f.toPath(), new byte[2048]);
        }
        f.setLastModified(modified);
        return f;
    }

    /**
     * Measuring and laying out the RecyclerView makes it bind its view holders; without that,
     * findViewHolderForAdapterPosition returns null for a list nobody has drawn.
     */
    private View row(DownloadsActivity a, int i) {
        RecyclerView rv = a.findViewById(R.id.rvDownloads);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the row's more button, then fires the listener for the item whose title matches
     * exactly. A title not in the menu does nothing, so the assertions that follow fail instead of
     * this helper.
     */
    private void menu(DownloadsActivity a, int i, String title) {
        row(a, i).findViewById(R.id.btnMore).performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        for (int k = 0; k < p.getMenu().size(); k++) {
            if (title.contentEquals(p.getMenu().getItem(k).getTitle())) {
                shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().getItem(k));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The dialog's text field is taken as the first child of the AlertDialog custom panel; null
     * skips typing, for Delete, which only needs the positive button.
     */
    private static void confirm(String input) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (input != null) ((EditText) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(input);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 11: the library lists the folder and subfolders newest first, or shows the empty state.
    @Test
    public void listsNewestFirstWithTypeAndSize() throws Exception {
        // The folder does not exist yet, so the first open must show the empty state.
        assertEquals(View.VISIBLE, open().findViewById(R.id.tvEmpty).getVisibility());

        // The times 1,000,000, 3,000,000 and 2,000,000 give the expected order clip, notes, old,
        // and clip sits in a subfolder to show subfolders are scanned.
        file("old.jpg", 1_000_000L, false);
        File clip = file("sub/clip.mp4", 3_000_000L, true);
        file("notes.xyz", 2_000_000L, false);
        DownloadsActivity a = open();

        assertEquals(View.GONE, a.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.rvDownloads)).getAdapter().getItemCount());
        // The clip's size is computed from the real resource length, while the other two files are
        // 2048 bytes each. The extension picks the type: mp4 is Video, jpg is Image, and the
        // unknown xyz falls back to File.
        String[][] want = {{"clip.mp4", "Video", GrabDialogHelper.formatBytes(clip.length())},
                {"notes.xyz", "File", "2.0 KB"}, {"old.jpg", "Image", "2.0 KB"}};
        for (int i = 0; i < 3; i++) {
            View r = row(a, i);
            assertEquals(want[i][0], text(r, R.id.tvName));
            assertEquals(want[i][1], text(r, R.id.tvType));
            assertEquals(want[i][2], text(r, R.id.tvMeta));
        }
    }

    // Jobs 11 and 12: Open of a video starts the player, which plays it and releases it when the screen goes.
    @Test
    public void openVideoPlaysInPlayer() throws Exception {
        file("clip.mp4", 1000L, true);
        DownloadsActivity a = open();
        menu(a, 0, "Open");
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The player receives a content URI from the app's ".provider" authority, not a file path.
        Uri uri = Uri.parse(intent.getStringExtra("uri"));
        assertEquals("content", uri.getScheme());
        assertEquals(a.getPackageName() + ".provider", uri.getAuthority());

        ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        assertEquals("clip.mp4", c.get().getSupportActionBar().getTitle());
        ExoPlayer player = (ExoPlayer) ((PlayerView) c.get().findViewById(R.id.playerView)).getPlayer();
        // Waits until ExoPlayer has prepared the file; the duration check allows 100 ms around the
        // 3000 ms clip.
        TestSupport.idleUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        assertEquals(3000, player.getDuration(), 100);
        // Taking the player screen through pause, stop and destroy must end with the player
        // released.
        c.pause().stop().destroy();
        assertTrue(player.isReleased());
    }

    // Job 11: Open of other files goes to a viewer with a read grant (any viewer for an unknown
    // type); Share wraps ACTION_SEND in a chooser.
    @Test
    public void openOtherAndShareUseFileProvider() throws Exception {
        // pic.jpg is newer than notes.qqq (1000 against 500), so pic is row 0 and notes is row 1.
        file("pic.jpg", 1000L, false);
        file("notes.qqq", 500L, false);
        DownloadsActivity a = open();

        menu(a, 0, "Open");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        assertEquals(a.getPackageName() + ".provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("pic.jpg"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        menu(a, 1, "Open");
        assertEquals("*/*", shadowOf(a).getNextStartedActivity().getType());

        menu(a, 0, "Share");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Share must send the same provider URI that Open used.
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // Job 11: rename keeps the extension and refuses an empty name or another file's name; delete
    // removes the file.
    @Test
    public void renameAndDelete() throws Exception {
        // Both files are 2048 zero bytes and not real videos, which is enough because nothing
        // plays here; clip.mp4 is newer, so it stays at row 0.
        File clip = file("clip.mp4", 1000L, false);
        File other = file("other.mp4", 500L, false);
        DownloadsActivity a = open();

        menu(a, 0, "Rename");
        // A name of only spaces counts as empty, so the file must stay where it is.
        confirm("  ");
        assertEquals("Name cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(clip.exists());
        menu(a, 0, "Rename");
        // "other" becomes other.mp4 once the extension is kept, which clashes with the existing
        // file.
        confirm("other");
        assertEquals("A file with that name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(clip.exists() && other.exists());

        menu(a, 0, "Rename");
        confirm("trip");
        assertFalse(clip.exists());
        assertTrue(new File(dir, "trip.mp4").exists());
        assertEquals("trip.mp4", text(row(a, 0), R.id.tvName));

        menu(a, 0, "Delete");
        confirm(null);
        assertFalse(new File(dir, "trip.mp4").exists());
        // After trip.mp4 is deleted, other.mp4 moves to row 0; deleting it too leaves the folder
        // empty.
        menu(a, 0, "Delete");
        confirm(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvEmpty).getVisibility());
    }
}
