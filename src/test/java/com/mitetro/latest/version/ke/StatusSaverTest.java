/*
 * Exercises status saving against fake external storage. ExternalStorageDocumentsProvider is
 * installed before each test, so tree URIs built by tree() resolve to real folders that dir() and
 * put() fill with files of chosen modification times. Screen tests open the stories activity from
 * a dashboard button, answer its folder dialogs and the ACTION_OPEN_DOCUMENT_TREE picker through
 * pick(), and inspect the grid in the fragment of the frame layout. Save checks read MediaStore
 * back, through the last recorded insert or a gallery-style query, and compare the copied bytes
 * with the source. statusRules calls StatusSafManager directly for validation, ordering and
 * naming.
 */
package com.mitetro.latest.version.ke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.externalstorage.ExternalStorageDocumentsProvider;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StatusSaverTest {

    /**
     * Paths are relative to the external storage root; WA_ST is the hidden .Statuses folder inside
     * the WA tree, and the WAB statuses path is spelled out where a test needs it.
     */
    private static final String WA = "Android/media/com.whatsapp";
    private static final String WAB = "Android/media/com.whatsapp.w4b";
    private static final String WA_ST = WA + "/WhatsApp/Media/.Statuses";
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registers the documents provider so tree URIs under its authority answer queries from
        // the files on disk.
        ExternalStorageDocumentsProvider.install();
    }

    // Job 13: select-folder dialog, picker at com.whatsapp, other app's folder refused, tabs list statuses, Change Folder
    @Test
    public void whatsAppFolderPickListsStatuses() throws Exception {
        // Listing is newest first, so new.mp4 (3,000,000) must precede old.mp4 (1,000,000);
        // pic.jpg belongs to the images tab, and .nomedia must be skipped though it is the newest
        // file.
        File st = dir(WA_ST);
        put(st, "old.mp4", 1_000_000);
        put(st, "new.mp4", 3_000_000);
        put(st, "pic.jpg", 2_000_000);
        put(st, ".nomedia", 4_000_000);
        // A file in the business tree, which must never appear in this app type's lists.
        put(dir(WAB + "/WhatsApp Business/Media/.Statuses"), "b.mp4", 5_000_000);
        RecentStoriesActivity a = openStories(R.id.btnWhatsApp);
        // The folder dialog cannot be dismissed by back or outside touch.
        assertFalse(shadowOf(dialog("Select Folder")).isCancelable());
        // The wrong tree is picked first: the picker must have opened at the WA tree, and the
        // refusal saves nothing.
        Intent picker = pick(a, "Select Folder", tree(WAB));
        assertEquals(tree(WA), picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        assertNull(StatusSafManager.getSavedRootUri(a, "whatsapp"));
        // The refusal dialog's positive button relaunches the picker; this time the WA tree is
        // accepted and saved.
        pick(a, "Wrong Folder Selected", tree(WA));
        assertEquals(tree(WA), StatusSafManager.getSavedRootUri(a, "whatsapp"));
        assertEquals(2, ((GridLayoutManager) grid(a).getLayoutManager()).getSpanCount());
        // Two videos remain once .nomedia and the business file are excluded.
        assertEquals(2, grid(a).getAdapter().getItemCount());
        // fileList is static state on the fragment class, filled by its last load.
        assertEquals(List.of("new.mp4", "old.mp4"), names(SafVideoFragment.fileList));

        TabLayout tabs = a.findViewById(R.id.simpleTabLayout);
        tabs.getTabAt(1).select();
        idle();
        assertEquals(1, grid(a).getAdapter().getItemCount());
        assertEquals(List.of("pic.jpg"), names(SafImagesFragment.fileList));
        // With the only image deleted, selecting the tab again must reload from disk and show the
        // empty message.
        new File(st, "pic.jpg").delete();
        tabs.getTabAt(1).select();
        idle();
        TextView empty = ((View) grid(a).getParent()).findViewById(R.id.text);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(empty.getText().toString().startsWith("No image statuses found"));

        // Menu item id 1 must clear the saved tree and bring back the selection dialog.
        shadowOf(a).clickMenuItem(1);
        assertNull(StatusSafManager.getSavedRootUri(a, "whatsapp"));
        dialog("Select Folder");
    }

    // Job 13 refusals (Business): regular WhatsApp folder, cancelled picker, folder without statuses, Cancel
    @Test
    public void businessRefusesWrongFolders() throws Exception {
        put(dir(WA_ST), "a.mp4", 1000);
        // The business Media folder exists without .Statuses, so picking that tree later must be
        // refused.
        dir(WAB + "/WhatsApp Business/Media");
        RecentStoriesActivity a = openStories(R.id.btnWhatsAppBusiness);
        Intent picker = pick(a, "Select Folder", tree(WA));
        assertEquals(tree(WAB), picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        // Positive on the refusal relaunches the picker; answering with RESULT_CANCELED must only
        // toast.
        click(dialog("Wrong Folder Selected"), DialogInterface.BUTTON_POSITIVE);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("Folder selection cancelled", ShadowToast.getTextOfLatestToast());
        ((TabLayout) a.findViewById(R.id.simpleTabLayout)).getTabAt(1).select();
        // The selection dialog is back after the cancel; picking the business tree is refused,
        // nothing is saved and no fragment is attached.
        pick(a, "Select Folder", tree(WAB));
        assertNull(StatusSafManager.getSavedRootUri(a, "whatsapp_business"));
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.simpleFrameLayout));
        // Negative on the refusal dialog closes the activity.
        click(dialog("Wrong Folder Selected"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    // Job 14: grid tap opens the viewer; viewer and grid save copy the bytes to Pictures/DirectDownloader/Statuses
    @Test
    public void imageStatusOpensAndSaves() throws Exception {
        File img = put(dir(WA_ST), "pic.jpg", 1000);
        // Saving the root first skips the folder dialog, so the grid loads straight away.
        StatusSafManager.saveRootUri(ctx, "whatsapp", tree(WA));
        RecentStoriesActivity a = openStories(R.id.btnWhatsApp);
        ((TabLayout) a.findViewById(R.id.simpleTabLayout)).getTabAt(1).select();
        idle();
        // The tap must pass the file name in the name extra; the viewer is then built from that
        // intent.
        grid(a).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SafImageViewerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("pic.jpg", i.getStringExtra("name"));
        SafImageViewerActivity v = Robolectric.buildActivity(SafImageViewerActivity.class, i).setup().get();
        v.findViewById(R.id.btnSave).performClick();
        assertSaved(1, img, "Image saved successfully");
        // The grid cell's own save button adds a second row; assertSaved counts rows, so it
        // expects 2, with bytes equal to the source.
        grid(a).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnSave).performClick();
        assertSaved(2, img, "Image saved successfully");
    }

    // Job 15: video tap opens the player, which prepares the MP4; save copies it to Movies/...; a vanished file fails
    @Test
    public void videoStatusPlaysAndSaves() throws Exception {
        File vid = new File(dir(WA_ST), "clip.mp4");
        // A real MP4 from the test resources, so the player can actually prepare it.
        try (InputStream in = getClass().getResourceAsStream("/video.mp4")) {
            Files.copy(in, vid.toPath());
        }
        StatusSafManager.saveRootUri(ctx, "whatsapp", tree(WA));
        RecentStoriesActivity a = openStories(R.id.btnWhatsApp);
        grid(a).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SafVideoPlayerActivity.class.getName(), i.getComponent().getClassName());
        SafVideoPlayerActivity p = Robolectric.buildActivity(SafVideoPlayerActivity.class, i).setup().get();
        Player player = ((PlayerView) p.findViewById(R.id.playerView)).getPlayer();
        // Preparation runs off the main thread; idleUntil pumps the looper with real sleeps until
        // READY, then the duration must be 3000 ms within 100.
        TestSupport.idleUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        assertEquals(3000, player.getDuration(), 100);
        p.findViewById(R.id.btnSave).performClick();
        assertSaved(1, vid, "Video saved successfully");
        // With the source gone, saving again must fail with a toast and leave the video row count
        // at 1.
        assertTrue(vid.delete());
        p.findViewById(R.id.btnSave).performClick();
        assertEquals("Failed to save video", ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).size());
    }

    // StatusSafManager: validation per app type and pick level, filtering and order, MIME and default names
    @Test
    public void statusRules() throws Exception {
        File s = dir(WA_ST);
        // Times set the newest-first order within each kind; .nomedia and notes.txt fall in
        // neither list.
        put(s, "a.mp4", 1000);
        put(s, "b.3gp", 3000);
        put(s, "c.jpg", 2000);
        put(s, "d.png", 4000);
        put(s, ".nomedia", 5000);
        put(s, "notes.txt", 6000);
        dir("Download");
        // Storage root and Android/media resolve through the recursive search (only WhatsApp present)
        for (String p : new String[]{WA, WA + "/WhatsApp", WA + "/WhatsApp/Media", WA_ST, "", "Android/media"}) {
            assertTrue(p, StatusSafManager.validatePickedRoot(ctx, tree(p), "whatsapp"));
            assertFalse(p, StatusSafManager.validatePickedRoot(ctx, tree(p), "whatsapp_business"));
            assertEquals("primary:" + WA_ST, DocumentsContract.getDocumentId(
                    StatusSafManager.resolveStatusesFolder(ctx, tree(p), "whatsapp").getUri()));
        }
        // A folder outside both app trees fails.
        assertFalse(StatusSafManager.validatePickedRoot(ctx, tree("Download"), "whatsapp"));
        String bst = WAB + "/WhatsApp Business/Media/.Statuses";
        // The business statuses folder exists only from here, so the business picks below
        // validate.
        dir(bst);
        for (String p : new String[]{WAB, bst}) {
            assertTrue(p, StatusSafManager.validatePickedRoot(ctx, tree(p), "whatsapp_business"));
            assertFalse(p, StatusSafManager.validatePickedRoot(ctx, tree(p), "whatsapp"));
        }

        StatusSafManager.saveRootUri(ctx, "whatsapp", tree(WA));
        // b.3gp (3000) precedes a.mp4 (1000), so .3gp counts as video; images give d.png (4000)
        // before c.jpg (2000).
        assertEquals(List.of("b.3gp", "a.mp4"), names(StatusSafManager.loadStatuses(ctx, "whatsapp", true)));
        List<StatusFileModel> images = StatusSafManager.loadStatuses(ctx, "whatsapp", false);
        assertEquals(List.of("d.png", "c.jpg"), names(images));
        // No business tree was saved, so that load returns an empty list.
        assertTrue(StatusSafManager.loadStatuses(ctx, "whatsapp_business", true).isEmpty());

        Uri png = images.get(0).getUri();
        assertSaveValues(images.get(0), "d\\.png", "image/png", "Pictures");
        // A blank or null name falls back to Status_ and digits; extension, MIME type and base
        // folder follow the video flag alone, though both items point at the PNG's URI.
        assertSaveValues(new StatusFileModel(png, " ", false, 0), "Status_\\d+\\.jpg", "image/jpeg", "Pictures");
        assertSaveValues(new StatusFileModel(png, null, true, 0), "Status_\\d+\\.mp4", "video/mp4", "Movies");
        // A null item returns false instead of throwing.
        assertFalse(StatusSafManager.saveStatusToDownloads(ctx, null));
    }

    /**
     * Saves the item and checks the most recent resolver insert; name is a regex and folder the
     * top-level media directory.
     */
    private void assertSaveValues(StatusFileModel item, String name, String mime, String folder) {
        assertTrue(StatusSafManager.saveStatusToDownloads(ctx, item));
        ContentValues v = lastInsert();
        assertTrue(v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(name));
        assertEquals(mime, v.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(folder + "/DirectDownloader/Statuses", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    /**
     * Creates the folder with its parents and returns it whether or not it already existed.
     */
    private static File dir(String path) {
        File d = new File(Environment.getExternalStorageDirectory(), path);
        d.mkdirs();
        return d;
    }

    /**
     * Writes a short body unique to the name and sets the modification time, failing at once if
     * that is refused, since ordering checks depend on it.
     */
    private static File put(File dir, String name, long modified) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), ("status " + name).getBytes());
        assertTrue(f.setLastModified(modified));
        return f;
    }

    /**
     * The document id is primary: plus the path, so an empty path is the storage root itself.
     */
    private static Uri tree(String path) {
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageDocumentsProvider.AUTHORITY, "primary:" + path);
    }

    private static List<String> names(List<StatusFileModel> list) {
        return list.stream().map(StatusFileModel::getName).collect(Collectors.toList());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens through the dashboard so the stories screen gets the real extras, then drains the
     * looper so the dialog or fragment it posts is present.
     */
    private static RecentStoriesActivity openStories(int button) {
        MainDashboardActivity dash = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        dash.findViewById(button).performClick();
        Intent i = shadowOf(dash).getNextStartedActivity();
        RecentStoriesActivity a = Robolectric.buildActivity(RecentStoriesActivity.class, i).setup().get();
        idle();
        return a;
    }

    /**
     * Returns the latest dialog after checking it is showing and has this title; a cast failure
     * means the latest dialog is not an appcompat AlertDialog.
     */
    private static AlertDialog dialog(String title) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(title, ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return d;
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    /** Taps the dialog's positive button and answers the folder picker with the tree. */
    private static Intent pick(Activity a, String title, Uri treeUri) {
        click(dialog(title), DialogInterface.BUTTON_POSITIVE);
        // The picker is the next intent started for result; the tree comes back with a read grant,
        // and idling lets the activity handle it.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(treeUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        idle();
        return picker;
    }

    /**
     * Reads the grid from whichever fragment fills the frame layout; requireView throws if that
     * fragment has no view.
     */
    private static RecyclerView grid(AppCompatActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.simpleFrameLayout)
                .requireView().findViewById(R.id.video_list);
    }

    /**
     * The shadow resolver records inserts in order, so the last one is the save just made; with no
     * inserts the index lookup throws.
     */
    private ContentValues lastInsert() {
        List<ShadowContentResolver.InsertStatement> s = shadowOf(ctx.getContentResolver()).getInsertStatements();
        return s.get(s.size() - 1).getContentValues();
    }

    /** Rows of a MediaStore collection, as a gallery would list them. */
    private List<ContentValues> saved(Uri collection) {
        List<ContentValues> rows = new ArrayList<>();
        // A null projection returns all columns, so DATA and IS_PENDING are there to read.
        try (Cursor c = ctx.getContentResolver().query(collection, null, null, null, null)) {
            while (c.moveToNext()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                rows.add(v);
            }
        }
        return rows;
    }

    private void assertSaved(int count, File src, String toast) throws Exception {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        boolean video = src.getName().endsWith(".mp4");
        List<ContentValues> rows = saved(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        assertEquals(count, rows.size());
        // The newest save is taken as the last row in query order.
        ContentValues v = rows.get(count - 1);
        assertEquals((video ? "Movies" : "Pictures") + "/DirectDownloader/Statuses",
                v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).replaceAll("/$", ""));
        // IS_PENDING 0 means the save finished and released the row.
        assertEquals(0, (int) v.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // DATA gives the file the provider wrote; its bytes must equal the source file.
        assertArrayEquals(Files.readAllBytes(src.toPath()),
                Files.readAllBytes(new File(v.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
    }
}
