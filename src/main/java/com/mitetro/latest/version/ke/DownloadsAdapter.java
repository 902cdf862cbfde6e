package com.mitetro.latest.version.ke;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per downloaded file: name, type label and size. A tap opens the file, the more button
 * opens its menu.
 */
public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.VH> {

    public interface OnItemClickListener {
        void onItemClick(DownloadItem item);

        void onItemMenuClick(View anchor, DownloadItem item);
    }

    private final Context context;
    private final OnItemClickListener listener;
    private final List<DownloadItem> items = new ArrayList<>();

    public DownloadsAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Copies the given list, so the caller may clear and refill its own afterwards.
     */
    public void submit(List<DownloadItem> newItems) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_download, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        DownloadItem item = items.get(position);

        h.tvName.setText(item.name);
        h.tvType.setText(item.typeLabel);
        h.tvMeta.setText(GrabDialogHelper.formatBytes(item.sizeBytes));

        h.itemView.setOnClickListener(v -> listener.onItemClick(item));
        h.btnMore.setOnClickListener(v -> listener.onItemMenuClick(v, item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvType;
        TextView tvMeta;
        ImageButton btnMore;

        VH(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvType = itemView.findViewById(R.id.tvType);
            tvMeta = itemView.findViewById(R.id.tvMeta);
            btnMore = itemView.findViewById(R.id.btnMore);
        }
    }
}
