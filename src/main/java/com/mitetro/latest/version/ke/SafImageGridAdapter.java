/*
 * Binds a list of StatusFileModel entries into grid cells inflated from item_saf_status. Each
 * cell's thumbnail is loaded with Glide and its play badge is hidden. Taps on the cell and on its
 * save button go to two callbacks supplied by the caller, so the adapter itself neither opens nor
 * saves anything. The list is kept by the reference passed in, so changes show only when the owner
 * notifies or replaces the adapter.
 */
package com.mitetro.latest.version.ke;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class SafImageGridAdapter extends RecyclerView.Adapter<SafImageGridAdapter.VH> {

    private final Context context;
    /**
     * The caller's list object itself; both getItemCount and onBindViewHolder read it directly.
     */
    private final ArrayList<StatusFileModel> items;

    private final OnOpenClick openClick;
    private final OnSaveClick saveClick;

    public SafImageGridAdapter(Context context,
                               ArrayList<StatusFileModel> items,
                               OnOpenClick openClick,
                               OnSaveClick saveClick) {

        this.context = context;
        this.items = items;
        this.openClick = openClick;
        this.saveClick = saveClick;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(context)
                .inflate(R.layout.item_saf_status, parent, false);

        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {

        StatusFileModel item = items.get(position);

        Glide.with(context)
                .load(item.getUri())
                .centerCrop()
                .into(h.img);

        // The shared item layout carries a play badge used by the video grid, so image cells set
        // it to GONE on every bind.
        h.playBadge.setVisibility(View.GONE);

        // Listeners are reset on each bind so a recycled holder reports the item now at its
        // position, captured here as item.
        h.itemView.setOnClickListener(v ->
                openClick.onOpen(item));

        h.btnSave.setOnClickListener(v ->
                saveClick.onSave(item));
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    /**
     * Looks up the three child views once per inflated cell, so binding does no repeated
     * findViewById.
     */
    static class VH extends RecyclerView.ViewHolder {

        ImageView img;
        ImageView playBadge;
        ImageButton btnSave;

        VH(@NonNull View itemView) {
            super(itemView);

            img = itemView.findViewById(R.id.img);

            playBadge =
                    itemView.findViewById(R.id.playBadge);

            btnSave =
                    itemView.findViewById(R.id.btnSave);
        }
    }

    public interface OnOpenClick {

        void onOpen(StatusFileModel item);
    }

    public interface OnSaveClick {

        void onSave(StatusFileModel item);
    }
}
