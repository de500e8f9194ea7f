/*
 * Each row is bound by its adapter position, and that position is also the track's index in the
 * playlist. The playlist field is the only state: a null playlist gives zero rows, and setPlaylist
 * swaps it and redraws every row. Click and context-menu listeners are attached once, when a
 * holder is created, and they read the holder's current position each time they fire.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a RecyclerView, one row per track with its title, and passes row
 * taps and row context menus to the activity. The current track's row is marked as activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * The index is the row's adapter position, which is the track's index in the playlist.
     */
    public interface TrackClickListener {
        void onItemClick(int index);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        TrackViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the adapter then reports no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another playlist (or none) and redraws the list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Any row may differ in the new playlist, so every row is rebound; no difference is
        // computed.
        notifyDataSetChanged();
    }

    /** The track at the index, or null when there is none. */
    public AudioItem getItem(int index) {
        return playlist == null ? null : playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets the parent supply the row's layout params while leaving it to the
        // RecyclerView to attach the row.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not captured at bind time, because a
                // reused holder shows a different track. NO_POSITION (a row being removed or laid
                // out) is ignored.
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onItemClick(index);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Read when the menu opens, for the same reason as the click position.
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION && menuListener != null) {
                    menuListener.onCreateTrackContextMenu(menu, index);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // The row layout's root must be a TextView for the cast below.
        AudioItem item = getItem(position);
        ((TextView) holder.itemView).setText(item == null ? "" : item.title);
        // Rows are recycled, so activation is set on every bind, and turned off for rows that are
        // not current. The playlist is not null here, because a null playlist gives a count of
        // zero and so no binds.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
