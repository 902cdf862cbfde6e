/*
 * Lists the files saved under Downloads/DirectDownloader, newest first, and lets the user open,
 * share, rename or delete them. loadDownloads walks that folder recursively and builds one
 * DownloadItem per file, with a MIME type taken from its extension. It hands the items to the
 * adapter and shows the empty-state text when nothing was found. Tapping a row opens the file, and
 * its menu button shows a popup with all four actions. Files leave the app as FileProvider content
 * URIs with a read grant. A successful rename or delete rescans the whole folder, so the list
 * always mirrors what is on disk.
 */
package com.mitetro.latest.version.ke;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadsActivity extends BaseActivity {

    /**
     * The single list behind the screen; loadDownloads clears and refills this same instance on
     * every scan before submitting it.
     */
    private final List<DownloadItem> currentItems = new ArrayList<>();
    private RecyclerView rvDownloads;
    private TextView tvEmpty;
    private DownloadsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);

        rvDownloads = findViewById(R.id.rvDownloads);
        tvEmpty = findViewById(R.id.tvEmpty);

        // A row tap opens the file directly; the menu callback passes the tapped view so the popup
        // anchors beside it.
        adapter = new DownloadsAdapter(this, new DownloadsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(DownloadItem item) {
                openFile(item);
            }

            @Override
            public void onItemMenuClick(View anchor, DownloadItem item) {
                showMenu(anchor, item);
            }
        });

        rvDownloads.setLayoutManager(new LinearLayoutManager(this));
        rvDownloads.setAdapter(adapter);

        // The folder is scanned only here and after a successful rename or delete, so files that
        // arrive while the screen is open show up only after a rescan.
        loadDownloads();
    }

    private void loadDownloads() {
        currentItems.clear();

        // This is the same folder, under the same name, that DirectDownloader.enqueueDownload
        // saves into.
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File appFolder = new File(downloadsDir, "DirectDownloader");

        // If the folder does not exist yet, the list stays empty and the empty-state text is
        // shown.
        if (appFolder.exists()) {
            collectFiles(appFolder, currentItems);
        }

        // Arguments are compared in reversed order for newest-first sorting: files modified at
        // times 200 and 100 come out as 200, then 100.
        Collections.sort(currentItems, (a, b) -> Long.compare(b.file.lastModified(), a.file.lastModified()));

        adapter.submit(currentItems);
        tvEmpty.setVisibility(currentItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void collectFiles(File dir, List<DownloadItem> list) {
        File[] files = dir.listFiles();
        // listFiles returns null when the path cannot be listed, such as on an I/O or permission
        // failure, so that folder is skipped.
        if (files == null) return;

        for (File f : files) {
            if (f.isDirectory()) {
                // Subfolders are flattened into one list, so two files with the same name in
                // different subfolders appear as separate rows.
                collectFiles(f, list);
            } else {
                String name = f.getName();
                String ext = getExtension(name);
                // The lookup takes the lower-cased extension without its dot. An unknown extension
                // gets the wildcard "*/*", which labels the item "File" and is later passed as
                // the intent type, so any app that opens files can take it.
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (mime == null) mime = "*/*";
                String label = getTypeLabel(mime);

                // The size is read once at scan time and does not update while a file is still
                // being written.
                list.add(new DownloadItem(f, name, f.length(), label, mime));
            }
        }
    }

    private void showMenu(View anchor, DownloadItem item) {
        PopupMenu menu = new PopupMenu(this, anchor);

        menu.getMenu().add("Open");
        menu.getMenu().add("Share");
        menu.getMenu().add("Rename");
        menu.getMenu().add("Delete");

        menu.setOnMenuItemClickListener(menuItem -> {
            // The action is chosen by matching the title text, so each case must match an add()
            // label exactly; any other title returns false.
            String title = String.valueOf(menuItem.getTitle());
            switch (title) {
                case "Open":
                    openFile(item);
                    return true;
                case "Share":
                    shareFile(item);
                    return true;
                case "Rename":
                    showRenameDialog(item);
                    return true;
                case "Delete":
                    showDeleteDialog(item);
                    return true;
            }
            return false;
        });

        menu.show();
    }

    private void openFile(DownloadItem item) {
        try {
            // The authority must match the FileProvider declared for this package. A file outside
            // its configured paths throws, and the catch below reports it.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", item.file);

            // Videos open in the app's own built-in player.
            if (item.mimeType.startsWith("video/")) {
                startActivity(VideoPlayerActivity.newIntent(this, uri, item.name));
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, item.mimeType);
            // Without this grant, the receiving app cannot read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            toast("Open failed");
        }
    }

    private void shareFile(DownloadItem item) {
        try {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", item.file);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(item.mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The chooser lets the user pick a target app each time instead of a saved default.
            startActivity(Intent.createChooser(intent, "Share file"));
        } catch (Exception e) {
            toast("Share failed");
        }
    }

    private void showRenameDialog(DownloadItem item) {
        EditText input = new EditText(this);
        // Only the base name is editable; the cursor starts at its end.
        input.setText(removeExtension(item.name));
        input.setSelection(input.getText().length());

        new AlertDialog.Builder(this)
                .setTitle("Rename File")
                .setView(input)
                .setPositiveButton("Rename", (dialog, which) -> {
                    String newBase = input.getText().toString().trim();
                    if (newBase.isEmpty()) {
                        toast("Name cannot be empty");
                        return;
                    }

                    // The old extension is kept and lower-cased, so renaming "Clip.MP4" to
                    // "holiday" gives "holiday.mp4".
                    String ext = getExtension(item.name);
                    String newName = ext.isEmpty() ? newBase : newBase + "." + ext;

                    // The renamed file stays in the same subfolder as the original.
                    File newFile = new File(item.file.getParentFile(), newName);
                    // renameTo would replace another file of that name, so that name is refused.
                    if (newFile.exists() && !newFile.equals(item.file)) {
                        toast("A file with that name already exists");
                        return;
                    }
                    boolean ok = item.file.renameTo(newFile);

                    if (ok) {
                        toast("Renamed successfully");
                        // The old DownloadItem still points to the previous path, so the list is
                        // rebuilt from disk.
                        loadDownloads();
                    } else {
                        toast("Rename failed");
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showDeleteDialog(DownloadItem item) {
        new AlertDialog.Builder(this)
                .setTitle("Delete File")
                .setMessage("Delete \"" + item.name + "\"?")
                .setPositiveButton("Delete", (dialog, which) -> {
                    boolean deleted = item.file.delete();
                    if (deleted) {
                        toast("Deleted successfully");
                        // Rescanning drops the deleted row and shows the empty-state text if it
                        // was the last file.
                        loadDownloads();
                    } else {
                        toast("Delete failed");
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        // A trailing dot yields "", so "a." gives "", while "archive.tar.gz" gives "gz". A name
        // whose only dot is the first character, such as ".nomedia", has no extension, as in
        // removeExtension. The result is lower-cased with the default locale.
        if (dot > 0 && dot < name.length() - 1) {
            return name.substring(dot + 1).toLowerCase();
        }
        return "";
    }

    private String removeExtension(String name) {
        int dot = name.lastIndexOf('.');
        // Only the last extension is removed, so "clip.final.mp4" becomes "clip.final"; a name
        // with no dot after its first character is returned unchanged.
        if (dot > 0) return name.substring(0, dot);
        return name;
    }

    private String getTypeLabel(String mime) {
        // The label depends only on the top-level part of the MIME type before the slash.
        if (mime.startsWith("video/")) return "Video";
        if (mime.startsWith("audio/")) return "Audio";
        if (mime.startsWith("image/")) return "Image";
        return "File";
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

}
