/*
 * Binds each track of a Playlist to a row inflated from the layout id it is given, filling
 * android.R.id.text1 and text2 when the layout has them. The screen passes click and context-menu
 * listeners at construction, and every row forwards to them with its live adapter position.
 * setPlaylist swaps the list and redraws all rows. A null playlist shows as empty.
 */
package com.mivorio.dev614192.app679668;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: title (or uri) and description; the current row is
 * activated. Row clicks and context menus go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Caches the two text views. Either one is null when the row layout lacks that id, which
     * onBindViewHolder checks before writing to it.
     */
    public static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title, description;

        public TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
            description = itemView.findViewById(android.R.id.text2);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null, in which case getItem returns null and getItemCount returns 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    /**
     * Redraws every row, since nothing else here tells RecyclerView that the list changed.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are set once per holder rather than on every bind. They read
        // holder.getAdapterPosition() when they fire, so a moved row reports its current index, or
        // RecyclerView.NO_POSITION (-1) while its position is pending.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // This also covers a null playlist, so the playlist used below is never null.
        if (item == null)
            return;
        if (holder.title != null)
            holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        if (holder.description != null) {
            holder.description.setText(item.description);
            holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        }
        // Sets activated only on the current track's row, and clears it on rows that are reused
        // for other tracks.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
