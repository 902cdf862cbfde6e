/*
 * Lists image statuses for one app type in a two-column grid and routes taps either to the image
 * viewer or to saving. newInstance stores the app type in the arguments. loadData reads it back,
 * falling back to "whatsapp", fetches the list through StatusSafManager.loadStatuses, and installs
 * a new SafImageGridAdapter. loadData runs in onCreateView and again in every onResume, so the
 * list is rebuilt each time the fragment returns to the foreground. The latest list is also kept
 * in the static fileList field.
 */
package com.mitetro.latest.version.ke;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SafImagesFragment extends Fragment {

    private static final String ARG_APP_TYPE = "app_type";

    /**
     * Static, so a load in any instance of this class replaces it; it starts as an empty list.
     */
    public static ArrayList<StatusFileModel> fileList = new ArrayList<>();

    private RecyclerView recyclerView;
    private TextView emptyText;

    public static SafImagesFragment newInstance(String appType) {

        SafImagesFragment fragment =
                new SafImagesFragment();

        Bundle args = new Bundle();

        args.putString(ARG_APP_TYPE, appType);

        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Uses the video display layout; only its video_list grid and its text view are used here.
        View view =
                inflater.inflate(
                        R.layout.activity_video_display,
                        container,
                        false
                );

        recyclerView =
                view.findViewById(R.id.video_list);

        emptyText =
                view.findViewById(R.id.text);

        recyclerView.setLayoutManager(
                new GridLayoutManager(requireContext(), 2)
        );

        recyclerView.setHasFixedSize(true);

        // The views must be assigned before this call. onResume follows in the lifecycle and loads
        // again, so the first display loads twice.
        loadData();

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        loadData();
    }

    private void loadData() {

        // Default used when no arguments bundle was set, for example when the fragment was built
        // without newInstance.
        String appType = "whatsapp";

        if (getArguments() != null) {

            appType =
                    getArguments().getString(
                            ARG_APP_TYPE,
                            "whatsapp"
                    );
        }

        // false is passed here, while SafVideoFragment passes true in the same call.
        fileList =
                StatusSafManager.loadStatuses(
                        requireContext(),
                        appType,
                        false
                );

        // A fresh adapter replaces the previous one on every load, instead of notifying the old
        // one of changes.
        recyclerView.setAdapter(
                new SafImageGridAdapter(
                        requireContext(),
                        fileList,

                        item -> {

                            // Only the URI as a string and the name reach the viewer, which
                            // rebuilds its own model from them.
                            Intent i =
                                    new Intent(
                                            requireContext(),
                                            SafImageViewerActivity.class
                                    );

                            i.putExtra(
                                    "uri",
                                    item.getUri().toString()
                            );

                            i.putExtra(
                                    "name",
                                    item.getName()
                            );

                            startActivity(i);
                        },

                        item -> {

                            // Saving runs inside the click, and the boolean result chooses the
                            // toast text.
                            boolean saved =
                                    StatusSafManager.saveStatusToDownloads(
                                            requireContext(),
                                            item
                                    );

                            Toast.makeText(
                                    requireContext(),
                                    saved
                                            ? "Image saved successfully"
                                            : "Failed to save image",
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                )
        );

        // The message names WhatsApp whatever appType holds.
        if (fileList.isEmpty()) {

            emptyText.setVisibility(View.VISIBLE);

            emptyText.setText(
                    "No image statuses found. Open WhatsApp, watch some statuses, then return here."
            );

        } else {

            emptyText.setVisibility(View.GONE);
        }
    }
}
