/*
 * Takes a URL, checks it locally and then remotely, and hands it to the downloader once the user
 * confirms. verifyAndDownload rejects empty input, input that is not entirely a web URL, and URLs
 * without one of the listed file extensions. It then calls ContentTypeVerifier.verify. If the
 * verifier's callback allows the file, GrabDialogHelper shows a confirmation dialog, and its
 * callback starts DirectDownloader.download with the final URL the verifier reported. The paste
 * button fills the field from the clipboard's first item.
 */
package com.mitetro.latest.version.ke;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;

public class SiteDownloadActivity extends BaseActivity {

    public static final String EXTRA_SITE_NAME = "site_name";

    private EditText etUrl;

    /**
     * Builds the start intent with the site name under EXTRA_SITE_NAME, the key onCreate reads for
     * the title.
     */
    public static Intent newIntent(Context context, String siteName) {
        Intent intent = new Intent(context, SiteDownloadActivity.class);
        intent.putExtra(EXTRA_SITE_NAME, siteName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_download);

        String siteName = getIntent().getStringExtra(EXTRA_SITE_NAME);
        // A missing or empty name falls back to "Downloader".
        if (TextUtils.isEmpty(siteName)) siteName = "Downloader";

        TextView tvTitle = findViewById(R.id.tvSiteTitle);
        TextView tvHint = findViewById(R.id.tvHint);
        etUrl = findViewById(R.id.etUrl);

        Button btnPaste = findViewById(R.id.btnPaste);
        Button btnDownload = findViewById(R.id.btnDownload);

        tvTitle.setText(siteName);
        tvHint.setText("Paste a direct file URL (example: https://example.com/video.mp4)");

        btnPaste.setOnClickListener(v -> pasteFromClipboard());
        btnDownload.setOnClickListener(v -> verifyAndDownload());
    }

    private void pasteFromClipboard() {
        ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cb == null || !cb.hasPrimaryClip()) return;

        ClipData clip = cb.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return;

        // coerceToText turns non-text clip items into text, so the URL search below still has
        // something to scan.
        CharSequence text = clip.getItemAt(0).coerceToText(this);
        if (text == null) return;

        Matcher m = Patterns.WEB_URL.matcher(text);
        if (m.find()) {
            etUrl.setText(m.group());
        } else {
            etUrl.setText(text.toString());
        }
    }

    private void verifyAndDownload() {
        String url = etUrl.getText().toString().trim();
        if (TextUtils.isEmpty(url)) {
            toast("Paste a URL first");
            return;
        }

        // matches requires the whole trimmed string to be a URL, unlike the paste step, which
        // searches within the text.
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            toast("Invalid URL");
            return;
        }

        if (!looksLikeDirectFile(url)) {
            toast("This looks like a page link, not a direct file");
            return;
        }

        toast("Checking file info...");

        // The callback receives the allow flag, content type, size, final URL and message; the
        // message is shown only when the file is rejected.
        ContentTypeVerifier.verify(url, (allowed, contentType, size, finalUrl, message) -> {
            if (!allowed) {
                toast(message);
                return;
            }

            // The download starts only after the user confirms. The field is cleared only when the
            // download call returns without throwing.
            GrabDialogHelper.ConfirmCallback callback = () -> {
                try {
                    // Uses the URL reported by the verifier rather than the text the user typed.
                    DirectDownloader.download(this, finalUrl, null);
                    toast("Download started");
                    etUrl.setText("");
                } catch (Exception e) {
                    toast("Download failed: " + e.getMessage());
                }
            };
            GrabDialogHelper.show(this, "Grab file before download", finalUrl, contentType, size, callback);
        });
    }

    private boolean looksLikeDirectFile(String url) {
        String u = url.toLowerCase();
        return u.contains(".mp4")
                || u.contains(".jpg")
                || u.contains(".jpeg")
                || u.contains(".png")
                || u.contains(".pdf")
                || u.contains(".zip")
                || u.contains(".mp3")
                || u.contains(".m4a")
                || u.contains(".webm")
                || u.contains(".mov")
                || u.contains(".apk");
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
