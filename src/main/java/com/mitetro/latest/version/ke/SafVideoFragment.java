/*
 * Lists video statuses for one app type in a two-column grid and routes taps either to the video
 * player or to saving. newInstance stores the app type in the arguments. loadData reads it back,
 * defaulting to "whatsapp", fetches the list through StatusSafManager.loadStatuses with true as
 * the third argument, and installs a new SafVideoGridAdapter. loadData runs in onCreateView and in
 * every onResume, so returning to the fragment reloads the grid. The latest list is also kept in
 * the static fileList field. When nothing is found, the empty message names the app that the type
 * selects.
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

public class SafVideoFragment extends Fragment {

    private static final String ARG_APP_TYPE = "app_type";

    /**
     * Static, so the latest load from any instance of this class overwrites it; it starts empty.
     */
    public static ArrayList<StatusFileModel> fileList = new ArrayList<>();

    private RecyclerView recyclerView;
    private TextView emptyText;

    public static SafVideoFragment newInstance(String appType) {

        SafVideoFragment fragment =
                new SafVideoFragment();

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

        // The grid and the empty message come from this layout's video_list and text views.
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

        // recyclerView and emptyText must be set before this call. onResume runs afterwards and
        // loads again.
        loadData();

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        loadData();
    }

    private void loadData() {

        // Default used when no arguments bundle exists; getString also returns "whatsapp" when the
        // key is absent.
        String appType = "whatsapp";

        if (getArguments() != null) {

            appType =
                    getArguments().getString(
                            ARG_APP_TYPE,
                            "whatsapp"
                    );
        }

        // true is passed here, where SafImagesFragment passes false for the same call.
        fileList =
                StatusSafManager.loadStatuses(
                        requireContext(),
                        appType,
                        true
                );

        // A new adapter is created on each load rather than updating the previous one.
        recyclerView.setAdapter(
                new SafVideoGridAdapter(
                        requireContext(),
                        fileList,

                        item -> {

                            // Only the URI string and the name are passed; the player gets no
                            // other model fields.
                            Intent i =
                                    new Intent(
                                            requireContext(),
                                            SafVideoPlayerActivity.class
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

                            // The save runs on the click, and its boolean result chooses between
                            // the two toast texts.
                            boolean saved =
                                    StatusSafManager.saveStatusToDownloads(
                                            requireContext(),
                                            item
                                    );

                            Toast.makeText(
                                    requireContext(),
                                    saved
                                            ? "Video saved successfully"
                                            : "Failed to save video",
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                )
        );

        if (fileList.isEmpty()) {

            emptyText.setVisibility(View.VISIBLE);

            // The comparison ignores case, so "WhatsApp_Business" matches too; every other value
            // gets the plain WhatsApp message.
            if ("whatsapp_business".equalsIgnoreCase(appType)) {

                emptyText.setText(
                        "No WhatsApp Business video statuses found. Open WhatsApp Business, watch some statuses, then return here."
                );

            } else {

                emptyText.setText(
                        "No WhatsApp video statuses found. Open WhatsApp, watch some statuses, then return here."
                );
            }

        } else {

            emptyText.setVisibility(View.GONE);
        }
    }
}
