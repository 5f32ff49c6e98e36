/*
 * Binds a RecyclerView's rows to a Playlist; setPlaylist swaps it in and redraws the whole list.
 * Each row's holder looks up its title and description views once. It sends taps to the item click
 * listener and long-presses to the context menu listener, both with the row's adapter position.
 * After the listener fills the menu, the adapter adds the cache entries for that same position.
 * With a null playlist the list is empty.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a screen's track list: a tap plays the track, a long-press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of the row at position; the item id of each entry is the position.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // While an update is pending, getAdapterPosition can return RecyclerView.NO_POSITION
            // (-1), and that value is passed on unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            contextMenuListener.onCreateContextMenu(menu, position);
            // The screen's own entries go in first, and the cache entries follow them in the menu.
            addCacheItems(menu, position);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem(int position) {
        // Null when no playlist is set; otherwise whatever the playlist gives for that position.
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item clears both text views, so a recycled row keeps no stale text.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
    }

    /**
     * The download and playback entries that the screens handle in onContextItemSelected (groups
     * 11 to 19), for podcast episodes only. Pause, stop and restart act on the playlist's current
     * track alone.
     */
    private void addCacheItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // Rows that are not podcast episodes get no cache entries and show only the screen's own
        // entries.
        if (item == null || !item.isCacheable() || item.type.isLiveStream()) return;
        // The group id names the action and the item id carries the row position, so the screen's
        // handler can find the track.
        menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        // For example, a long-press on row 3 while track 3 is current shows eight entries (groups
        // 11 to 14 and 16 to 19); on any other episode row it shows five.
        if (playlist.isCurrentIndex(position)) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        }
        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
    }
}
