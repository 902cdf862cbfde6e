/*
 * Shows saved WhatsApp or WhatsApp Business statuses from a folder the user grants through the
 * Storage Access Framework, split into a Videos tab and an Images tab. onCreate reads the app
 * type, builds the tabs, then either asks for a folder or shows the fragment for the selected tab.
 * Tab changes, tab reselection and onResume repeat that same root check. The picker callback
 * persists the tree permission, validates the picked root against the app type, saves it and loads
 * the tab. StatusSafManager keeps one saved root per app type, and every path here reads or writes
 * it.
 */
package com.mitetro.latest.version.ke;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

public class RecentStoriesActivity extends BaseActivity {

    /**
     * Intent extra key for the app type; a missing or blank value keeps the "whatsapp" default.
     */
    public static final String EXTRA_APP_TYPE = "app_type";

    private TabLayout tabLayout;
    /**
     * Keys which saved root StatusSafManager reads and writes. Only "whatsapp_business"
     * (case-insensitive) changes the title and the wrong-folder text shown here.
     */
    private String appType = "whatsapp";

    /**
     * Registered as a field initializer so the launcher exists before the activity is started,
     * which registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> pickFolderLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            Uri treeUri = result.getData().getData();
                            if (treeUri == null) {
                                Toast.makeText(this, "Invalid folder selected", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            try {
                                // The permission is persisted before validation, so a folder
                                // rejected below still keeps its grant.
                                StatusSafManager.persistTreePermission(this, treeUri, result.getData());

                                boolean valid = StatusSafManager.validatePickedRoot(this, treeUri, appType);
                                if (!valid) {
                                    showWrongFolderDialog();
                                    return;
                                }

                                // The root is saved only after validation passes, so later calls
                                // to hasValidSavedRoot can succeed without asking again.
                                StatusSafManager.saveRootUri(this, appType, treeUri);
                                openCurrentTab();

                            } catch (Exception e) {
                                Toast.makeText(this, "Failed to save folder permission", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Covers both a non-OK result and a missing data intent. No dialog is
                            // reopened here, so the next tab tap asks for a folder again.
                            Toast.makeText(this, "Folder selection cancelled", Toast.LENGTH_SHORT).show();
                        }
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_stories);

        if (getIntent() != null) {
            String type = getIntent().getStringExtra(EXTRA_APP_TYPE);
            if (type != null && !type.trim().isEmpty()) {
                appType = type;
            }
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(
                    "whatsapp_business".equalsIgnoreCase(appType)
                            ? "WhatsApp Business Statuses"
                            : "WhatsApp Statuses"
            );
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        tabLayout = findViewById(R.id.simpleTabLayout);
        // Tabs are added only if the layout declares none. That makes position 0 Videos and
        // position 1 Images, the order openCurrentTab relies on.
        if (tabLayout.getTabCount() == 0) {
            tabLayout.addTab(tabLayout.newTab().setText("Videos"));
            tabLayout.addTab(tabLayout.newTab().setText("Images"));
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each tab change rechecks the saved root, since the "Change Folder" menu item may
                // have cleared it.
                if (!hasValidSavedRoot()) {
                    requestFolder();
                    return;
                }
                openCurrentTab();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (!hasValidSavedRoot()) {
                    requestFolder();
                    return;
                }
                openCurrentTab();
            }
        });

        // On a first visit with no valid root, the dialog comes first; otherwise the default tab
        // at position 0 shows videos.
        if (!hasValidSavedRoot()) {
            requestFolder();
        } else {
            openCurrentTab();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the value matched in onOptionsItemSelected.
        menu.add(0, 1, 0, "Change Folder")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // The root is cleared before asking, so pressing Cancel in the dialog finishes the
            // activity and leaves no root saved for this app type.
            StatusSafManager.clearSavedRootUri(this, appType);
            requestFolder();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replaces the shown fragment with a new instance on each resume, but only while a valid
        // root is saved.
        if (hasValidSavedRoot()) {
            openCurrentTab();
        }
    }

    /**
     * A saved URI counts only if it still validates for the current app type.
     */
    private boolean hasValidSavedRoot() {
        Uri rootUri = StatusSafManager.getSavedRootUri(this, appType);
        if (rootUri == null) {
            return false;
        }
        return StatusSafManager.validatePickedRoot(this, rootUri, appType);
    }

    /**
     * The dialog cannot be dismissed, so the user must either launch the picker or leave; Cancel
     * finishes the activity.
     */
    private void requestFolder() {
        new AlertDialog.Builder(this)
                .setTitle("Select Folder")
                .setMessage(StatusSafManager.getPickerDialogMessage(appType))
                .setPositiveButton("Open Folder Picker",
                        (d, w) -> pickFolderLauncher.launch(
                                StatusSafManager.buildOpenTreeIntent(appType)))
                .setNegativeButton("Cancel", (d, w) -> finish())
                .setCancelable(false)
                .show();
    }

    private void showWrongFolderDialog() {
        String title;
        String message;

        // Both branches use the same title; only the guidance differs, pointing to
        // com.whatsapp.w4b or com.whatsapp.
        if ("whatsapp_business".equalsIgnoreCase(appType)) {
            title = "Wrong Folder Selected";
            message = "You selected the regular WhatsApp folder (com.whatsapp)."
                    + "\n\nFor WhatsApp Business statuses you must select:"
                    + "\nAndroid → media → com.whatsapp.w4b"
                    + "\n\nThe two look similar — make sure you pick the one ending in .w4b";
        } else {
            title = "Wrong Folder Selected";
            message = "The selected folder does not contain WhatsApp statuses."
                    + "\n\nPlease navigate to:"
                    + "\nAndroid → media → com.whatsapp"
                    + "\n\nMake sure you have opened WhatsApp and viewed at least one status first.";
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Try Again",
                        (d, w) -> pickFolderLauncher.launch(
                                StatusSafManager.buildOpenTreeIntent(appType)))
                .setNegativeButton("Cancel", (d, w) -> finish())
                .setCancelable(false)
                .show();
    }

    private void openCurrentTab() {
        // Any position other than 1, including 0 or -1 when no tab is selected, opens the video
        // fragment.
        int selected = tabLayout != null ? tabLayout.getSelectedTabPosition() : 0;
        if (selected == 1) {
            openFragment(SafImagesFragment.newInstance(appType));
        } else {
            openFragment(SafVideoFragment.newInstance(appType));
        }
    }

    private void openFragment(Fragment fragment) {
        // commitAllowingStateLoss lets the replace run from the result callback even after state
        // was saved. The change may then be lost on restore.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.simpleFrameLayout, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
