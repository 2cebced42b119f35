/*
 * Binds a Playlist to RecyclerView rows inflated from the given layout. RowHolder passes taps and
 * context-menu requests, with the row's adapter position, to the adapter's listeners.
 * addPlaybackItems reads the playlist's cursor and playerState to choose which actions to offer.
 * swapPlaylist replaces the data and redraws every row, and a null playlist shows an empty list.
 */
package com.ixdelin.djmengharapkanmump3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, the current one activated. A tap goes to the item click
 * listener; a long press opens the row's context menu: the screen's own items, then the playback
 * items of the row and, for a downloadable file, its cache items. Each item's id is the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports 0, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getTrack(position) : null;
    }

    public void swapPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since both the tracks and the current row may differ.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Not null here, because RecyclerView binds only positions below getItemCount.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Activation marks the current track so the row layout can style it.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * 14 play or 15 resume the row, 16 pause and 17 stop it while it plays, 18 restarts it;
     * 11 download and play, 12 download, 13 cancel the download, 19 delete it.
     */
    private void addPlaybackItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // Covers a position of -1 from a row that is no longer in the adapter.
        if (item == null) {
            return;
        }
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlayerState state = playlist.playerState;
        // Examples: a current, paused row gets resume and restart; a current, playing row gets
        // pause, stop and restart; a current, stopped row gets play and restart; any other row
        // gets play only. A current row in any other player state gets neither play nor resume.
        if (current && state == AudioService.PlayerState.Paused) {
            // The first argument of menu.add is the group id, which carries the action number; the
            // item id carries the row.
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (!current || state == AudioService.PlayerState.Stopped) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current && state == AudioService.PlayerState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (current) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        // All four cache items appear together, whatever the item's cache state, and stream types
        // get none.
        if (item.isDownloadable() && !item.trackType.isStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed,
            // and that value reaches the listener unchanged.
            itemClickListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The listener gets the same position, possibly -1. In that case addPlaybackItems adds
            // nothing, because getItem returns null.
            contextMenuListener.onCreateItemContextMenu(menu, position);
            addPlaybackItems(menu, position);
        }
    }
}
