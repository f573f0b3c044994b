/*
 * Binds a Playlist to a RecyclerView and builds each row's long-press menu. The adapter reads the
 * playlist's tracks, current index and last-seen player state directly, so after these change
 * setPlaylist must be called, or the list notified some other way, before rows show the change.
 * RowHolder forwards taps and menu requests, passing the row's adapter position as the track
 * index. Menu entries go into numbered groups with the track index as the item id, which the
 * screens decode when an entry is chosen.
 */
package com.cymelin.alghayte;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track marked. A tap on a row
 * goes to the screen's ItemClickListener. A long press opens the row's context menu with the
 * player and download entries that apply to its track, then the screen adds its own entries.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    // Context menu groups, handled by the screens' onContextItemSelected.
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int PLAY_DOWNLOADED_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESET_POSITION_GROUP = 18;
    private static final int DELETE_DOWNLOAD_GROUP = 19;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; the list is then empty, and menu requests reach only the screen's listener.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in length and in its current track.
        notifyDataSetChanged();
    }

    /** The track at index, or null when there is none. */
    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // Zero with no playlist, so onBindViewHolder is only called while one is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int index) {
        AudioItem item = playlist.getItem(index);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE rather than GONE keeps the marker's space, so every row lines up whether or
        // not it is current.
        holder.current.setVisibility(playlist.isCurrentIndex(index) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Adds the entries that apply to the track: for a download, those of its cache state; for the
     * current track while the player has it, pause, stop and reset; otherwise play.
     */
    private void addPlayerEntries(ContextMenu menu, int index) {
        AudioItem item = playlist.getItem(index);
        // The current track counts as the player's only while the player is not Stopped; a stopped
        // current track is offered Play again.
        boolean playingNow = playlist.isCurrentIndex(index)
                && playlist.playerState != AudioService.PlaybackState.Stopped;
        boolean downloaded = false;
        // Live streams are never offered download entries.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            // When the shared cache map is not loaded, the track is treated as never cached.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioCacheMap.SHARED_FILE);
            CacheItem cacheItem = cacheMap != null ? cacheMap.getItem(item.uri) : null;
            CacheItem.CacheState state = cacheItem != null ? cacheItem.state : CacheItem.CacheState.NONE;
            downloaded = cacheItem != null && cacheItem.saved;
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                // A queued or running download can only be cancelled, so the download entries are
                // left out.
                menu.add(CANCEL_DOWNLOAD_GROUP, index, Menu.NONE, R.string.cancel_download);
            } else if (!downloaded) {
                menu.add(DOWNLOAD_AND_PLAY_GROUP, index, Menu.NONE, R.string.download_and_play);
                menu.add(DOWNLOAD_GROUP, index, Menu.NONE, R.string.download);
            }
        }
        // Example: while Paused, the current track gets Stop and Reset but no Pause; while Playing
        // it gets all three.
        if (playingNow) {
            if (playlist.playerState == AudioService.PlaybackState.Playing) {
                menu.add(PAUSE_GROUP, index, Menu.NONE, R.string.pause);
            }
            menu.add(STOP_GROUP, index, Menu.NONE, R.string.stop);
            menu.add(RESET_POSITION_GROUP, index, Menu.NONE, R.string.reset_position);
        } else if (downloaded) {
            menu.add(PLAY_DOWNLOADED_GROUP, index, Menu.NONE, R.string.play_downloaded);
        } else {
            menu.add(PLAY_GROUP, index, Menu.NONE, R.string.play);
        }
        // Delete is offered for a saved copy even while it is playing.
        if (downloaded) {
            menu.add(DELETE_DOWNLOAD_GROUP, index, Menu.NONE, R.string.delete_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View current;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            current = row.findViewById(R.id.row_current);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is -1 while the row is being removed, and the listener receives
            // that value as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            // An index of -1 or past the end adds no player entries, but the screen's listener is
            // still called with it.
            if (playlist != null && playlist.isValidIndex(index)) {
                addPlayerEntries(menu, index);
            }
            contextMenuListener.onCreateItemContextMenu(menu, index);
        }
    }
}
