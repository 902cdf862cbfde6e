/*
 * Shows a confirmation dialog that describes a file by content type, readable size and link, and
 * runs the callback only when Download is pressed. formatBytes builds the size text and can also
 * be called on its own.
 */
package com.mitetro.latest.version.ke;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

public class GrabDialogHelper {

    public interface ConfirmCallback {
        void onConfirm();
    }

    public static void show(
            Activity activity,
            String title,
            String fileUrl,
            String contentType,
            long contentLength,
            ConfirmCallback onConfirm
    ) {
        // A null or empty content type is shown as "Unknown".
        String typeText = contentType == null || contentType.isEmpty()
                ? "Unknown"
                : contentType;

        String sizeText = formatBytes(contentLength);

        String message = "Type: " + typeText + "\n"
                + "Size: " + sizeText + "\n\n"
                + "Link:\n" + fileUrl;

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Download", (dialog, which) -> {
                    // A null callback makes Download only close the dialog, just as Cancel does.
                    if (onConfirm != null) {
                        onConfirm.onConfirm();
                    }
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Zero or negative means the size is unknown. 1536 bytes gives "1.5 KB", 5242880 gives "5.0
     * MB", and 1073741824 gives "1.00 GB" with two decimals.
     */
    public static String formatBytes(long bytes) {
        if (bytes <= 0) {
            return "Unknown size";
        }

        if (bytes < 1024) {
            return bytes + " B";
        }

        double kb = bytes / 1024.0;

        if (kb < 1024) {
            return String.format(Locale.US, "%.1f KB", kb);
        }

        double mb = kb / 1024.0;

        if (mb < 1024) {
            return String.format(Locale.US, "%.1f MB", mb);
        }

        double gb = mb / 1024.0;
        return String.format(Locale.US, "%.2f GB", gb);
    }
}
