/*
 * Binds each row from the shared playlist. Each bind reads the track, checks whether it is the
 * current index and the player state, and looks up its URI in the cache map registered under this
 * screen's cache file name. Changes made elsewhere to the current index, player state or cache
 * show up only after the adapter is notified again. Each tap or long press resolves the row's
 * current adapter position and hands that index to the screen's listener.
 */
package com.selratia.sada_najran;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List adapter over a screen's playlist: one row per track, built from the screen's row layout.
 * The current track's row shows the playlist's player state, and a row whose file the cache
 * holds shows so. A tap goes to the screen's
 * ItemClickListener, a long press opens its context menu through its ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /** The screen's own cache file, named after it as every screen names it. */
    private final String cacheFile;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        // The name comes from the context's simple class name, so a screen class Foo looks up
        // "Foo_cache.dat". A context of another class would point at a different map.
        this.cacheFile = context.getClass().getSimpleName() + "_cache.dat";
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, since the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        // This checks for null and range, unlike onBindViewHolder. Callers can pass any index and
        // get null back.
        return (playlist != null && playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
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
    public void onBindViewHolder(RowHolder holder, int index) {
        // No null check is needed: while the playlist is null getItemCount is 0, so no row is
        // bound.
        AudioItem item = playlist.getItem(index);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        int icon = R.drawable.ic_track;
        // Preparing shows the play icon, like Playing. Stopped, and any row that isn't current,
        // keep the plain track icon.
        if (index == playlist.getCurrentIndex()) {
            if (playlist.playerState == AudioService.PlayerState.Playing
                    || playlist.playerState == AudioService.PlayerState.Preparing) {
                icon = R.drawable.ic_play;
            } else if (playlist.playerState == AudioService.PlayerState.Paused) {
                icon = R.drawable.ic_pause;
            }
        }
        holder.state.setImageResource(icon);
        // There may be no map for this file yet; the row then shows no cache mark.
        AudioCacheMap cache = AudioCacheService.getMap(cacheFile);
        CacheItem cached = cache != null ? cache.getItem(item.uri) : null;
        // A pinned entry counts as cached even before its download has finished.
        boolean inCache = cached != null && (cached.pinned || cached.state == CacheItem.CacheState.DOWNLOADED);
        holder.cached.setVisibility(inCache ? View.VISIBLE : View.GONE);
    }

    /** One row; its position is read when it is tapped or long-pressed. */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView state;
        final ImageView cached;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            state = (ImageView) view.findViewById(R.id.row_state);
            cached = (ImageView) view.findViewById(R.id.row_cached);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // While the list is being laid out again this can be RecyclerView.NO_POSITION (-1),
            // and the listener gets that value as it stands.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
