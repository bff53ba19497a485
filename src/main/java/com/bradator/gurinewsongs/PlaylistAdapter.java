/*
 * Binds a Playlist to a RecyclerView: one inflated row per track, showing its title, bold and
 * activated when it is the current track. Clicks and context-menu requests report the row's
 * adapter position to the screen's listeners. With no playlist the list is empty, and setPlaylist
 * swaps the playlist and rebinds every row.
 */
package com.bradator.gurinewsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, a row a track, from a screen's row layout; the current track is marked. A tap
 * plays the row's track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {

    public interface ItemClickListener {
        void onItemClick( int index );
    }

    public interface ContextMenuListener {
        void onItemContextMenu( ContextMenu menu, int index );
    }

    static final class Row extends RecyclerView.ViewHolder {
        final TextView title;

        Row( View view ) {
            super( view );
            title = view.findViewById( R.id.row_title );
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports 0, so onBindViewHolder is never reached without a
     * playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter( Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayout ) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist( Playlist playlist ) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem( int index ) {
        return playlist != null ? playlist.getItem( index ) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder( ViewGroup parent, int viewType ) {
        final Row row = new Row( LayoutInflater.from( context ).inflate( rowLayout, parent, false ) );
        row.itemView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // The position is read at click time, so listeners set once per holder stay right
                // after rows are rebound; it can be RecyclerView.NO_POSITION (-1) while a row is
                // being removed.
                clickListener.onItemClick( row.getAdapterPosition() );
            }
        } );
        row.itemView.setOnCreateContextMenuListener( new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo info ) {
                // Same position rule as the click: the menu listener gets the row's position when
                // the menu opens, which may be -1.
                menuListener.onItemContextMenu( menu, row.getAdapterPosition() );
            }
        } );
        return row;
    }

    @Override
    public void onBindViewHolder( Row row, int index ) {
        final AudioItem item = playlist.getItem( index );
        row.title.setText( item.title );
        final boolean current = playlist.isCurrentTrack( index );
        // Typeface and activated state are set on every bind because holders are reused: a row
        // that showed the current track must be reset when it shows another.
        row.title.setTypeface( null, current ? Typeface.BOLD : Typeface.NORMAL );
        row.itemView.setActivated( current );
    }
}
