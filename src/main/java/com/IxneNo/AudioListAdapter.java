/*
 * A RecyclerView adapter whose rows mirror a Playlist: row count and row contents come from the
 * playlist on every bind, and a null playlist shows no rows. The current-track highlight is
 * computed at bind time from playlist.currentIndex(), so the rows only change after the adapter is
 * notified, which setPlaylist does. Taps and long presses reach the two listener interfaces
 * through the view holder, which reports the row's adapter position.
 */
package com.IxneNo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with the title and description; the current track is
 * marked with a bold title and a tinted background. A tap selects the track, a long press opens
 * its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    /** Is told which track was tapped. */
    public interface TrackClickListener {
        void onTrackSelected(int index);
    }

    /** Fills the context menu of the track that was long pressed. */
    public interface ContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int index);
    }

    /** The background of the current track's row: a light grey that shows on light and dark themes. */
    private static final int CURRENT_TRACK_BACKGROUND = 0x33808080;

    private final LayoutInflater inflater;
    private final TrackClickListener trackClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Not final because setPlaylist swaps it; getItem and getItemCount read it afresh each time.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener trackClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.trackClickListener = trackClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /** Shows another playlist. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound rather than updating individual rows.
        notifyDataSetChanged();
    }

    /** Returns the track at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.itemAt(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row its layout params while leaving it
        // to RecyclerView to attach the row.
        return new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int index) {
        AudioItem item = getItem(index);
        holder.titleView.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.descriptionView.setText(description);
        // GONE, not INVISIBLE, so a row without a description collapses to the title alone.
        holder.descriptionView.setVisibility(
                description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // Both styles are always set, because holders are recycled: a holder that last showed the
        // current track would otherwise keep its bold title and tint.
        boolean current = playlist != null && index == playlist.currentIndex();
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setBackgroundColor(current ? CURRENT_TRACK_BACKGROUND : Color.TRANSPARENT);
    }

    /**
     * A row: a tap calls onTrackSelected, a long press opens the context menu through
     * onTrackContextMenu, each with the row's current index.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            descriptionView = (TextView) itemView.findViewById(R.id.item_description);
            // The holder is its own click and context-menu listener, so no listener object is
            // created per bind.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position now, not at bind time, so inserts or
            // removals since the bind still yield the right index. NO_POSITION, for a row being
            // removed or awaiting layout, is ignored.
            int index = getAdapterPosition();
            if (index != RecyclerView.NO_POSITION) {
                trackClickListener.onTrackSelected(index);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            // Same position rule as onClick: no menu items are added while the row has no
            // position.
            if (index != RecyclerView.NO_POSITION) {
                contextMenuListener.onTrackContextMenu(menu, index);
            }
        }
    }
}
