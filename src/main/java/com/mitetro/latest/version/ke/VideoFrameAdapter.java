/*
 * Supplies timeline thumbnails to a RecyclerView as one ImageView item per bitmap, in list order.
 * submit swaps the whole list and redraws every item.
 */
package com.mitetro.latest.version.ke;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class VideoFrameAdapter extends RecyclerView.Adapter<VideoFrameAdapter.VH> {

    private final List<Bitmap> frames = new ArrayList<>();

    public void submit(List<Bitmap> newFrames) {
        // The caller's bitmaps are copied by reference into this list, so later edits to the
        // caller's list do not affect it; null clears the strip.
        frames.clear();
        if (newFrames != null) frames.addAll(newFrames);
        // Full refresh, since the whole list is replaced.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline_frame, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.imgFrame.setImageBitmap(frames.get(position));
    }

    @Override
    public int getItemCount() {
        return frames.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView imgFrame;

        VH(@NonNull View itemView) {
            super(itemView);
            imgFrame = itemView.findViewById(R.id.imgFrame);
        }
    }
}
