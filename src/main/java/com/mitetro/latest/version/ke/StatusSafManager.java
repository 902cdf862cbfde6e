/*
 * Lets the user grant access to a WhatsApp or WhatsApp Business media folder, finds the
 * ".Statuses" directory inside it, lists its images or videos, and copies a chosen file into the
 * public Movies or Pictures folder under DirectDownloader/Statuses. The expected order is: launch
 * buildOpenTreeIntent, then on the result call persistTreePermission, check the choice with
 * validatePickedRoot, and store it with saveRootUri. After that, loadStatuses re-resolves the
 * stored tree URI on every call, and saveStatusToDownloads copies one listed item. The only state
 * shared between calls is the picked tree URI, kept per app type in a private SharedPreferences
 * file.
 */
package com.mitetro.latest.version.ke;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class StatusSafManager {

    /**
     * Name of the private SharedPreferences file that holds one tree URI string per app type,
     * under one of the two keys below.
     */
    public static final String PREFS = "status_saf_prefs";
    public static final String KEY_WA_ROOT_URI = "wa_root_uri";
    public static final String KEY_WAB_ROOT_URI = "wab_root_uri";

    /**
     * Only "whatsapp_business", in any letter case, selects the Business key. Any other value,
     * including null, falls back to the WhatsApp key, because equalsIgnoreCase on the literal
     * returns false for null.
     */
    public static String getKeyForAppType(String appType) {
        return "whatsapp_business".equalsIgnoreCase(appType)
                ? KEY_WAB_ROOT_URI
                : KEY_WA_ROOT_URI;
    }

    /**
     * rootUri must be non-null, since toString is called on it. apply writes to disk in the
     * background, but the in-memory value is visible to getSavedRootUri at once.
     */
    public static void saveRootUri(Context context, String appType, Uri rootUri) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(getKeyForAppType(appType), rootUri.toString())
                .apply();
    }

    /**
     * Returns null when nothing is stored for this app type. Parsing the stored string does not
     * check that the URI permission is still held.
     */
    public static Uri getSavedRootUri(Context context, String appType) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = prefs.getString(getKeyForAppType(appType), null);
        return raw != null ? Uri.parse(raw) : null;
    }

    /**
     * True as soon as a string is stored, even if access to that tree has since been revoked or
     * the folder deleted.
     */
    public static boolean hasSavedRootUri(Context context, String appType) {
        return getSavedRootUri(context, appType) != null;
    }

    /**
     * Removes only the stored string; any persisted URI permission for that tree is left as it is.
     */
    public static void clearSavedRootUri(Context context, String appType) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(getKeyForAppType(appType))
                .apply();
    }

    /**
     * Builds the native folder picker intent with an initial location pointing at the
     * WhatsApp / WhatsApp Business package folder.
     *
     * For WA  → launches at primary:Android/media/com.whatsapp
     * For WAB → launches at primary:Android/media/com.whatsapp.w4b
     */
    public static Intent buildOpenTreeIntent(String appType) {
        // Prefix grant lets the chosen tree's permission cover every document below it, which the
        // later DocumentFile walks depend on.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        // Pre-navigate the picker to the exact package folder so the user
        // arrives at the right place and just has to confirm.
        try {
            String docId;
            if ("whatsapp_business".equalsIgnoreCase(appType)) {
                docId = "primary:Android/media/com.whatsapp.w4b";
            } else {
                docId = "primary:Android/media/com.whatsapp";
            }
            // Tree URI on the external storage documents provider whose document id is the package
            // folder path. Any failure in building it only loses the starting location, so the
            // intent is still returned.
            Uri initialUri = DocumentsContract.buildTreeDocumentUri(
                    "com.android.externalstorage.documents", docId);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        } catch (Exception ignored) {}

        return intent;
    }

    /**
     * Call this right after the picker result comes back so that only the read/write
     * permissions (no prefix flag) are persisted via takePersistableUriPermission.
     */
    public static void persistTreePermission(Context context, Uri treeUri, Intent data) {
        // Only the read and write bits that the result intent actually carries are kept. There is
        // no catch here, so an exception from takePersistableUriPermission reaches the caller.
        int takeFlags = data.getFlags()
                & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        context.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
    }

    /**
     * Validates that the selected folder actually contains the right WhatsApp Statuses.
     *
     * Validation rules (all checks run against the resolved .Statuses URI):
     * 1. A Statuses folder must be resolvable from the picked folder.
     * 2. The URI (lower-cased) must contain the package string that matches the
     *    requested app type:
     *       - WA  → must contain "com.whatsapp" but must NOT contain "com.whatsapp.w4b"
     *       - WAB → must contain "com.whatsapp.w4b"
     *
     * This guards against the user picking the wrong folder such as:
     *   - Internal Storage root  (no com.whatsapp in URI)
     *   - Android/              (no com.whatsapp package folder)
     *   - Android/media/        (no com.whatsapp package folder)
     *   - Android/data/         (no com.whatsapp package folder)
     *   - The com.whatsapp or com.whatsapp.w4b folder for the wrong app type
     */
    public static boolean validatePickedRoot(Context context, Uri pickedTreeUri, String appType) {
        // Example: picking primary:Android/media/com.whatsapp resolves to a URI ending in
        // com.whatsapp/WhatsApp/Media/.Statuses. Its decoded, lower-cased form contains
        // "com.whatsapp" and not "com.whatsapp.w4b", so it passes for WhatsApp and fails for
        // Business.
        DocumentFile statusesFolder = resolveStatusesFolder(context, pickedTreeUri, appType);
        if (statusesFolder == null) {
            return false;
        }

        // Decoding turns the encoded ":" and "/" of the document id back into a plain path, so the
        // package name can be matched as text.
        String uri = Uri.decode(statusesFolder.getUri().toString()).toLowerCase();

        if ("whatsapp_business".equalsIgnoreCase(appType)) {
            // WAB must contain com.whatsapp.w4b somewhere in the resolved URI
            return uri.contains("com.whatsapp.w4b");
        } else {
            // WA must contain com.whatsapp but NOT com.whatsapp.w4b
            return uri.contains("com.whatsapp") && !uri.contains("com.whatsapp.w4b");
        }
    }

    /**
     * Null when no root is stored or when the stored tree no longer leads to a ".Statuses" folder.
     */
    public static DocumentFile getStatusesFolderFromSavedRoot(Context context, String appType) {
        Uri savedUri = getSavedRootUri(context, appType);
        if (savedUri == null) return null;
        return resolveStatusesFolder(context, savedUri, appType);
    }

    public static DocumentFile resolveStatusesFolder(Context context, Uri pickedUri, String appType) {
        DocumentFile root = DocumentFile.fromTreeUri(context, pickedUri);
        // A missing, inaccessible or non-directory tree ends the search before any of the four
        // strategies run.
        if (root == null || !root.exists() || !root.isDirectory()) {
            return null;
        }

        // The targeted checks run before the deep search. The deep search returns the first
        // ".Statuses" it meets in listing order and ignores the app type, so for a broad pick it
        // could land in the other app's folder.
        DocumentFile statuses;

        // 1. folder picked: package folder containing "WhatsApp" / "WhatsApp Business"
        statuses = findStatusesFromPackageRoot(root, appType);
        if (statuses != null) return statuses;

        // 2. folder picked: the app folder itself, or .Statuses directly
        statuses = findStatusesFromAppFolder(root);
        if (statuses != null) return statuses;

        // 3. folder picked: Media
        statuses = findStatusesFromMediaFolder(root);
        if (statuses != null) return statuses;

        // 4. anything else: search a few levels deep
        statuses = findStatusesRecursive(root, 5);
        // Example: picking Android/media matches none of the first three checks. The deep search
        // then descends into com.whatsapp or com.whatsapp.w4b, whichever the listing gives first,
        // which validatePickedRoot may then reject.
        return statuses;
    }

    /**
     * Expects the package folder (for example com.whatsapp) and looks for its "WhatsApp" or
     * "WhatsApp Business" child, then for Media/.Statuses under that child.
     */
    private static DocumentFile findStatusesFromPackageRoot(DocumentFile folder, String appType) {
        if (folder == null || !folder.isDirectory()) return null;

        String appFolderName = "whatsapp_business".equalsIgnoreCase(appType)
                ? "WhatsApp Business"
                : "WhatsApp";

        DocumentFile exactAppFolder = folder.findFile(appFolderName);
        // When the exact name lookup fails, each child directory is scanned in turn. For Business,
        // the first name containing "business" wins; for WhatsApp, the name must be exactly
        // "whatsapp" in any case.
        if (exactAppFolder == null) {
            // fallback: match child folder names loosely
            DocumentFile[] children = folder.listFiles();
            if (children != null) {
                for (DocumentFile child : children) {
                    if (child == null || !child.isDirectory()) continue;
                    String name = child.getName();
                    if (name == null) continue;
                    String lower = name.toLowerCase();
                    if ("whatsapp_business".equalsIgnoreCase(appType)) {
                        if (lower.contains("business")) {
                            exactAppFolder = child;
                            break;
                        }
                    } else {
                        if (lower.equals("whatsapp")) {
                            exactAppFolder = child;
                            break;
                        }
                    }
                }
            }
        }

        if (exactAppFolder != null && exactAppFolder.isDirectory()) {
            return findStatusesFromAppFolder(exactAppFolder);
        }
        return null;
    }

    /**
     * Covers two picks: the ".Statuses" folder itself, matched by name in any case, or the app
     * folder that holds Media/.Statuses.
     */
    private static DocumentFile findStatusesFromAppFolder(DocumentFile folder) {
        if (folder == null || !folder.isDirectory()) return null;

        String name = folder.getName();
        if (name != null && ".Statuses".equalsIgnoreCase(name)) {
            return folder;
        }

        DocumentFile mediaFolder = folder.findFile("Media");
        if (mediaFolder != null && mediaFolder.isDirectory()) {
            DocumentFile statuses = mediaFolder.findFile(".Statuses");
            if (statuses != null && statuses.isDirectory()) return statuses;
        }

        return null;
    }

    /**
     * Matches only when the picked folder is named "Media" in any case and directly holds a
     * ".Statuses" directory.
     */
    private static DocumentFile findStatusesFromMediaFolder(DocumentFile folder) {
        if (folder == null || !folder.isDirectory()) return null;

        String name = folder.getName();
        if (name != null && "Media".equalsIgnoreCase(name)) {
            DocumentFile statuses = folder.findFile(".Statuses");
            if (statuses != null && statuses.isDirectory()) return statuses;
        }

        return null;
    }

    /**
     * Depth-first search that returns the first match. With the starting depth of 5, folders down
     * to five levels below the start are entered. Each entered folder still checks its direct
     * ".Statuses" child, so a match up to six levels deep is found, while deeper branches return
     * null.
     */
    private static DocumentFile findStatusesRecursive(DocumentFile folder, int depth) {
        if (folder == null || !folder.isDirectory() || depth < 0) return null;

        String name = folder.getName();
        if (name != null && ".Statuses".equalsIgnoreCase(name)) {
            return folder;
        }

        DocumentFile direct = folder.findFile(".Statuses");
        if (direct != null && direct.isDirectory()) return direct;

        DocumentFile[] children = folder.listFiles();
        if (children == null) return null;

        for (DocumentFile child : children) {
            if (child != null && child.isDirectory()) {
                DocumentFile found = findStatusesRecursive(child, depth - 1);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Loads status files from the saved .Statuses root, newest first.
     * Re-resolves the saved URI each time to get a fresh DocumentFile snapshot.
     */
    public static ArrayList<StatusFileModel> loadStatuses(Context context,
                                                          String appType,
                                                          boolean isVideos) {
        // Returned empty, never null, whenever the folder cannot be resolved or listed.
        ArrayList<StatusFileModel> out = new ArrayList<>();

        // Re-resolve from saved URI on every call — never rely on a cached list
        DocumentFile dir = getStatusesFolderFromSavedRoot(context, appType);
        if (dir == null || !dir.exists() || !dir.isDirectory()) return out;

        DocumentFile[] files = dir.listFiles();
        if (files == null) return out;

        for (DocumentFile f : files) {
            if (f == null || !f.isFile()) continue;
            String name = f.getName();
            if (name == null) continue;
            String lower = name.toLowerCase();
            if (".nomedia".equals(lower)) continue;

            // Extensions are matched with contains, not endsWith. So "clip.mp4.tmp" counts as a
            // video, and a name such as "a.jpg.mp4" is true for both kinds and appears in both
            // lists.
            boolean isVideoFile = lower.contains(".mp4")
                    || lower.contains(".3gp")
                    || lower.contains(".mkv")
                    || lower.contains(".webm");
            boolean isImageFile = lower.contains(".jpg")
                    || lower.contains(".jpeg")
                    || lower.contains(".png")
                    || lower.contains(".webp");

            // Files matching neither extension set, such as other hidden files, are dropped from
            // both lists.
            if (isVideos && !isVideoFile) continue;
            if (!isVideos && !isImageFile) continue;

            out.add(new StatusFileModel(
                    f.getUri(),
                    name,
                    isVideoFile,
                    f.lastModified()));
        }

        // Sorted newest first by lastModified. Collections.sort is stable, so files with equal
        // times keep their listing order.
        Collections.sort(out, (a, b) -> Long.compare(b.getLastModified(), a.getLastModified()));
        return out;
    }

    /**
     * From Android Q (API 29) the copy goes through MediaStore with a relative path; below that,
     * it is written straight to the public directory as a file.
     */
    public static boolean saveStatusToDownloads(Context context, StatusFileModel item) {
        if (item == null || item.getUri() == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveViaMediaStore(context, item);
        } else {
            return saveViaLegacyFile(context, item);
        }
    }

    private static boolean saveViaMediaStore(Context context, StatusFileModel item) {
        ContentResolver resolver = context.getContentResolver();

        boolean isVideo = item.isVideo();
        // The source file name is reused unchanged as the display name, so the MIME type below is
        // derived from it.
        String fileName = buildSafeFileName(item);
        String mimeType = guessMimeType(fileName, isVideo);

        Uri destinationCollection = isVideo
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        ContentValues values = new ContentValues();
        if (isVideo) {
            values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Video.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_MOVIES + "/DirectDownloader/Statuses");
            // A pending entry stays hidden from other apps until the copy finishes and the flag is
            // cleared after the write loop.
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
        } else {
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/DirectDownloader/Statuses");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }

        Uri insertedUri = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            insertedUri = resolver.insert(destinationCollection, values);
            // A null insert means no row was created, so there is nothing to clean up.
            if (insertedUri == null) return false;

            in = resolver.openInputStream(item.getUri());
            out = resolver.openOutputStream(insertedUri);
            // Thrown so that the catch below removes the entry just inserted.
            if (in == null || out == null) throw new IOException("Could not open streams");

            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();

            ContentValues done = new ContentValues();
            if (isVideo) {
                done.put(MediaStore.Video.Media.IS_PENDING, 0);
            } else {
                done.put(MediaStore.Images.Media.IS_PENDING, 0);
            }
            // Clearing the pending flag publishes the file. The number of updated rows is not
            // checked, so true is returned either way.
            resolver.update(insertedUri, done, null, null);
            return true;

        } catch (Exception e) {
            try {
                // Deletes the row inserted above so that a failed copy leaves no empty or partial
                // entry behind.
                if (insertedUri != null) resolver.delete(insertedUri, null, null);
            } catch (Exception ignored) {}
            return false;

        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {}
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Used only below Android Q. It writes a real file path and then asks the media scanner to
     * index it.
     */
    private static boolean saveViaLegacyFile(Context context, StatusFileModel item) {
        InputStream in = null;
        OutputStream out = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            in = resolver.openInputStream(item.getUri());
            if (in == null) return false;

            File targetDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            item.isVideo() ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES
                    ),
                    "DirectDownloader/Statuses"
            );

            if (!targetDir.exists()) {
                // A directory that cannot be created makes the whole save fail before any file is
                // opened.
                if (!targetDir.mkdirs()) return false;
            }

            String fileName = buildSafeFileName(item);
            File targetFile = new File(targetDir, fileName);

            // FileOutputStream truncates an existing file, so a second save with the same name
            // replaces the earlier copy.
            out = new FileOutputStream(targetFile);

            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }

            out.flush();
            // scanFile is asynchronous, so true is returned before indexing finishes.
            MediaScannerConnection.scanFile(context, new String[]{targetFile.getAbsolutePath()}, null, null);
            return true;

        } catch (Exception e) {
            return false;

        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {}
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Blank or whitespace-only names are replaced by "Status_" plus the current epoch
     * milliseconds, ending in .mp4 for videos and .jpg for images.
     */
    private static String buildSafeFileName(StatusFileModel item) {
        String name = item.getName();
        if (name != null) name = name.trim();

        if (name == null || name.isEmpty()) {
            name = "Status_" + System.currentTimeMillis() + (item.isVideo() ? ".mp4" : ".jpg");
        }
        return name;
    }

    /**
     * Compares only the final extension under Locale.US. For example, "A.JPEG" gives image/jpeg,
     * while an unknown ending such as ".gif" falls back to image/jpeg or video/mp4 depending on
     * isVideo.
     */
    private static String guessMimeType(String fileName, boolean isVideo) {
        String lower = fileName.toLowerCase(Locale.US);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".jpeg") || lower.endsWith(".jpg")) return "image/jpeg";
        if (lower.endsWith(".3gp")) return "video/3gpp";
        if (lower.endsWith(".mkv")) return "video/x-matroska";
        if (lower.endsWith(".webm")) return "video/webm";
        if (lower.endsWith(".mp4")) return "video/mp4";
        return isVideo ? "video/mp4" : "image/jpeg";
    }

    /**
     * Short text shown with the picker, giving the path to the package folder. Any app type other
     * than Business gets the WhatsApp text.
     */
    public static String getPickerHint(String appType) {
        if ("whatsapp_business".equalsIgnoreCase(appType)) {
            return "Tap \u2630 \u2192 Internal Storage \u2192 Android \u2192 media \u2192 com.whatsapp.w4b\n"
                    + "\u26a0 Make sure you pick com.whatsapp.w4b (NOT com.whatsapp)";
        }
        return "Tap \u2630 \u2192 Internal Storage \u2192 Android \u2192 media \u2192 com.whatsapp\n"
                + "\u26a0 Stop at com.whatsapp \u2014 do NOT go inside any deeper folder";
    }

    /**
     * Longer step-by-step dialog text that is chosen by app type in the same way as getPickerHint.
     */
    public static String getPickerDialogMessage(String appType) {
        if ("whatsapp_business".equalsIgnoreCase(appType)) {
            return "In the folder picker that opens:\n\n"
                    + "1. Tap the \u2630 menu (top-left)\n"
                    + "2. Choose \"Internal Storage\"\n"
                    + "3. Navigate to:\n"
                    + "   Android \u2192 media \u2192 com.whatsapp.w4b\n\n"
                    + "\u26a0\ufe0f  IMPORTANT: select com.whatsapp.w4b\n"
                    + "Do NOT select com.whatsapp (without .w4b) \u2014 that is the regular WhatsApp folder and will show the wrong statuses.\n\n"
                    + "Then tap \"Use this folder\".";
        }
        return "In the folder picker that opens:\n\n"
                + "1. Tap the \u2630 menu (top-left)\n"
                + "2. Choose \"Internal Storage\"\n"
                + "3. Navigate to:\n"
                + "   Android \u2192 media \u2192 com.whatsapp\n\n"
                + "Tap \"Use this folder\" once you are inside com.whatsapp.\n\n"
                + "Make sure you have opened WhatsApp and viewed at least one status first.";
    }
}
