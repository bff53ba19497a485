/*
 * Holds an ordered track list with a current index, a repeat mode and a play order, and builds,
 * expands, saves and restores it. PlaylistBuilder fills it from resource arrays on the main
 * thread. PlaylistExpander fetches M3U entries over HTTP on a worker and can be cancelled from the
 * main thread. PlaylistLoader snapshots a playlist to JSON and writes or reads it through
 * AtomicFile. The track list is a synchronized list, so every multi-step read or iteration holds
 * its lock, and setCurrentIndex turns any out-of-range index into -1.
 */
package com.bradator.gurinewsongs;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, a repeat mode and a play order. A screen builds one from
 * its resource arrays (PlaylistBuilder); a playlist manager expands one whose tracks include M3U
 * lists (PlaylistExpander) and loads and saves it as JSON in app-private storage (PlaylistLoader).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum PlaylistUpdateMode { AUTOMATIC }

    /** MANUAL: the user skipped; COMPLETED: the track played to its end. */
    public enum TrackAdvanceReason { MANUAL, COMPLETED }

    /** The playlist's identity: the class name of the screen that owns it. */
    public String id;
    public String name;
    public String description;
    /** Metadata the playlist managers carry over when they expand a playlist. */
    public String category, author, language, title, version, artwork, genre, baseUrl, imageUrl, sortOrder, coverArt, extras;
    /** The assets folder that holds the packaged tracks. */
    public String folder;
    /**
     * Order, repeat mode and playback state are volatile, so a change made on one thread is seen
     * by others without a lock.
     */
    public PlaylistUpdateMode updateMode = PlaylistUpdateMode.AUTOMATIC;
    public volatile PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The lock of a synchronized list is the list itself, which is why the iterations and
     * check-then-get steps below synchronize on items.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
     */
    private int currentIndex = -1;

    private Playlist( List<AudioItem> items ) {
        // The list passed in is wrapped, not copied; every caller hands over a fresh list of its
        // own.
        this.items = Collections.synchronizedList( items );
    }

    /**
     * Called by the screens before they hand a playlist over to the audio service. Nothing needs
     * preparing.
     */
    static void prepare() {
    }

    /**
     * @return true if a track of the given types array is an M3U list, so that the playlist must
     *         be expanded by a playlist manager
     */
    public static boolean isExpandable( Context context, int trackTypesResId, int trackFilesResId ) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray( trackTypesResId );
        // Only indexes present in both arrays are checked; with 4 types and 3 files, the fourth
        // type is ignored.
        final int count = Math.min( types.length, resources.getStringArray( trackFilesResId ).length );
        for ( int i = 0; i < count; i++ ) {
            if ( AudioItem.TrackType.M3U.name().equals( types[i] ) ) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex( int index ) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the item at index, or null for an index outside the list
     */
    public AudioItem getItem( int index ) {
        // Holding the lock keeps the range check and get together, so a concurrent change can't
        // make get throw between them.
        synchronized ( items ) {
            return isValidIndex( index ) ? items.get( index ) : null;
        }
    }

    public String getTrackUri( int index ) {
        final AudioItem item = getItem( index );
        return item == null ? null : item.uri;
    }

    /**
     * @return the index of the current track, -1 for none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex( int index ) {
        // An out-of-range value, such as a saved index 5 on a three-track list, becomes -1 rather
        // than being kept.
        currentIndex = isValidIndex( index ) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem( currentIndex );
    }

    public boolean isCurrentTrack( int index ) {
        // The index >= 0 test stops -1 from matching when no track is current.
        return index >= 0 && index == currentIndex;
    }

    public int indexOfItem( AudioItem item ) {
        synchronized ( items ) {
            for ( int i = 0; i < items.size(); i++ ) {
                if ( items.get( i ).isSameItem( item ) ) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int indexOfUri( String uri ) {
        synchronized ( items ) {
            for ( int i = 0; i < items.size(); i++ ) {
                if ( items.get( i ).uri.equals( uri ) ) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @return true if other is the same playlist (the same id), whichever copy it is
     */
    public boolean isSamePlaylist( Playlist other ) {
        // A playlist whose id is null never matches, not even itself.
        return other != null && id != null && id.equals( other.id );
    }

    /**
     * @return true if other is this very object
     */
    public boolean matches( Object other ) {
        return this == other;
    }

    /**
     * @return true if other holds the same tracks in the same order
     */
    public boolean hasSameTracks( Playlist other ) {
        // Different sizes answer false before any item is compared.
        if ( other == null || other.size() != size() ) {
            return false;
        }
        for ( int i = 0; i < size(); i++ ) {
            if ( !AudioItem.areSame( getItem( i ), other.getItem( i ) ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the tracks in a random order. The current track stays current.
     */
    public void shuffle() {
        synchronized ( items ) {
            // The current item is taken inside the same lock as the shuffle, so it can be found
            // again afterwards; the lock is reentrant, so getItem's own synchronized block does
            // not block here.
            final AudioItem current = getCurrentItem();
            Collections.shuffle( items );
            if ( current != null ) {
                // With no current track the index stays -1.
                currentIndex = items.indexOf( current );
            }
        }
    }

    /**
     * Moves to the next track. At the end of the list it wraps round only when repeating all
     * tracks; a track that ends while repeating one track is played again.
     *
     * @return true if there is a track to play next
     */
    public boolean next( TrackAdvanceReason reason ) {
        // An empty list never has a next track, and currentIndex is left alone.
        if ( items.isEmpty() ) {
            return false;
        }
        // Only a completed track in ONE_TRACK mode keeps its index; a manual skip still moves on,
        // and with no current track the rule does not apply.
        if ( reason == TrackAdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0 ) {
            return true;
        }
        // From -1 this moves to 0, so the first call starts the list. With 3 tracks at index 2,
        // OFF returns false and leaves index 2, while ALL_TRACKS goes to 0.
        if ( currentIndex + 1 < items.size() ) {
            currentIndex++;
        } else if ( repeatMode == RepeatMode.ALL_TRACKS ) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track. At the start of the list it wraps round to the last track only
     * when repeating all tracks, and otherwise stays on the first.
     */
    public void previous() {
        if ( items.isEmpty() ) {
            return;
        }
        // Trace on a 3-track list: at index 0 or -1, ALL_TRACKS goes to 2 and other modes land on
        // 0, so a list with no current track starts at its first track.
        if ( currentIndex > 0 ) {
            currentIndex--;
        } else if ( repeatMode == RepeatMode.ALL_TRACKS ) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    private static List<AudioItem> tracksFrom( String[] files, String[] titles, String[] descriptions, String[] types ) {
        final List<AudioItem> tracks = new ArrayList<>();
        // Tracks are built only up to the shortest of the four arrays; extra entries in longer
        // arrays are dropped.
        final int count = Math.min( Math.min( files.length, titles.length ), Math.min( descriptions.length, types.length ) );
        for ( int i = 0; i < count; i++ ) {
            // valueOf throws IllegalArgumentException for a type string that names no TrackType
            // constant.
            tracks.add( new AudioItem( files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf( types[i] ) ) );
        }
        return tracks;
    }

    /**
     * Builds a playlist on the main thread, from a screen's four resource arrays.
     */
    public static class PlaylistBuilder {

        public String folder;
        public PlaylistUpdateMode updateMode = PlaylistUpdateMode.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        private List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder( Context context ) {
        }

        /**
         * Adds one track for each entry of the four string arrays (same index, same track).
         */
        public PlaylistBuilder addTracks( Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId ) {
            final Resources resources = context.getResources();
            // Each call appends after the tracks already added, so several array sets can be
            // combined.
            tracks.addAll( tracksFrom( resources.getStringArray( filesResId ), resources.getStringArray( titlesResId ),
                    resources.getStringArray( descriptionsResId ), resources.getStringArray( typesResId ) ) );
            return this;
        }

        public Playlist build() {
            // The copy keeps a later addTracks on this builder from changing a playlist already
            // built.
            final Playlist playlist = new Playlist( new ArrayList<>( tracks ) );
            playlist.folder = folder;
            playlist.updateMode = updateMode;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.id = id;
            return playlist;
        }
    }

    /**
     * Builds a playlist on a playlist manager's worker thread. Each M3U entry is fetched over HTTP
     * and replaced by the tracks it lists; every other entry is one track.
     */
    public static class PlaylistExpander {

        /**
         * PENDING until build starts, RUNNING while it works, DONE when it finishes or fails, and
         * CANCELLED once cancel is called, whatever the state was.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String description;
        public String category, author, language, title, version, artwork, genre, baseUrl, imageUrl, sortOrder, coverArt, extras;
        private final String id;
        private final String name;
        private List<AudioItem> entries = new ArrayList<>();
        private volatile State state = State.PENDING;
        /**
         * The connection fetchList has open, kept so that cancel on the main thread can disconnect
         * it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander( String id, String name ) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks( String[] files, String[] titles, String[] descriptions, String[] types ) {
            entries.addAll( tracksFrom( files, titles, descriptions, types ) );
            return this;
        }

        /**
         * Fetches each M3U entry and builds the playlist.
         *
         * @return the playlist, or null when a list could not be fetched or the expander was
         *         cancelled
         */
        public Playlist build() {
            // An expander cancelled before build starts does no network work.
            if ( state == State.CANCELLED ) {
                return null;
            }
            state = State.RUNNING;
            final List<AudioItem> tracks = new ArrayList<>();
            try {
                for ( AudioItem entry : entries ) {
                    if ( entry.type == AudioItem.TrackType.M3U ) {
                        tracks.addAll( fetchList( entry ) );
                    } else {
                        tracks.add( entry );
                    }
                    // Checked after each entry, so a cancel between fetches stops at the next
                    // entry boundary.
                    if ( state == State.CANCELLED ) {
                        return null;
                    }
                }
            } catch ( IOException e ) {
                // A cancel that disconnects mid-read can surface here as an IOException; keeping
                // CANCELLED lets isCancelled tell it apart from a failed fetch.
                if ( state != State.CANCELLED ) {
                    state = State.DONE;
                }
                return null;
            }
            state = State.DONE;
            // The new playlist starts with currentIndex -1, and its order and repeat mode keep
            // their defaults.
            final Playlist playlist = new Playlist( tracks );
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.language = language;
            playlist.title = title;
            playlist.version = version;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.baseUrl = baseUrl;
            playlist.imageUrl = imageUrl;
            playlist.sortOrder = sortOrder;
            playlist.coverArt = coverArt;
            playlist.extras = extras;
            return playlist;
        }

        /**
         * Reads an M3U list: each line that is not a comment is a track URL, titled by the
         * "#EXTINF:seconds,title" line before it (or by the entry's title).
         */
        private List<AudioItem> fetchList( AudioItem entry ) throws IOException {
            final List<AudioItem> tracks = new ArrayList<>();
            final URL url = new URL( entry.uri );
            // Stored in the field before any blocking call, so that cancel can reach it.
            connection = (HttpURLConnection) url.openConnection();
            try {
                // Any status other than 200 fails the whole build, not just this entry.
                if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
                    throw new IOException( "HTTP " + connection.getResponseCode() + " for " + entry.uri );
                }
                final BufferedReader reader = new BufferedReader( new InputStreamReader( connection.getInputStream(), "UTF-8" ) );
                String title = null;
                // The loop also stops on cancel, returning the tracks read so far; build then sees
                // CANCELLED and discards them.
                for ( String line; ( line = reader.readLine() ) != null && state != State.CANCELLED; ) {
                    line = line.trim();
                    // Example: "#EXTINF:215,Artist - Song" sets the title to "Artist - Song", and
                    // the duration is ignored. An EXTINF line with no comma falls through and is
                    // skipped as a comment.
                    if ( line.startsWith( "#EXTINF:" ) && line.indexOf( ',' ) > 0 ) {
                        title = line.substring( line.indexOf( ',' ) + 1 ).trim();
                    } else if ( line.length() > 0 && !line.startsWith( "#" ) ) {
                        final String track = new URL( url, line ).toString();
                        tracks.add( new AudioItem( track, title != null ? title : entry.title, entry.description, AudioItem.TrackType.REMOTE ) );
                        // Reset so that an EXTINF title applies only to the URL line right after
                        // it.
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return tracks;
        }

        /**
         * Stops the expansion; called on the main thread while build runs on the worker.
         */
        public void cancel() {
            // The state is set before disconnecting, so when the disconnect makes build's read
            // fail, build already sees CANCELLED.
            state = State.CANCELLED;
            // Read into a local once, since the worker may replace the field between the check and
            // the call.
            final HttpURLConnection open = connection;
            if ( open != null ) {
                open.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Loads and saves a playlist as JSON in app-private storage, with the time it was saved.
     * Loading is two steps: open reads the file and its save time, read builds the playlist.
     */
    public static class PlaylistLoader {

        public enum CancelMode { NONE, CANCEL }

        private enum State { PENDING, RUNNING, DONE, FAILED }

        /** Set on the main thread to stop a load or save that runs on the worker. */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** The time the opened file was saved, in epoch milliseconds. */
        public long timestampMillis;
        private volatile State state = State.PENDING;
        /**
         * Holds either the snapshot from the second constructor or the object parsed by open; read
         * and save both need it set first.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        /**
         * Takes a snapshot of the playlist to save, so that later changes on the main thread
         * don't reach a save running on the worker.
         */
        public PlaylistLoader( Playlist playlist ) {
            // org.json drops a key whose value is null, so null fields are simply absent from the
            // file; read turns them back into null through optString's default.
            try {
                json = new JSONObject();
                json.put( "id", playlist.id ).put( "name", playlist.name ).put( "description", playlist.description );
                json.put( "folder", playlist.folder ).put( "updateMode", playlist.updateMode.name() );
                json.put( "order", playlist.order.name() ).put( "repeatMode", playlist.repeatMode.name() );
                json.put( "currentIndex", playlist.currentIndex );
                final JSONArray tracks = new JSONArray();
                // Iterating a synchronized list needs its lock held; otherwise a concurrent add
                // could throw ConcurrentModificationException.
                synchronized ( playlist.items ) {
                    for ( AudioItem item : playlist.items ) {
                        tracks.put( new JSONObject().put( "uri", item.uri ).put( "title", item.title )
                                .put( "description", item.description ).put( "type", item.type.name() ) );
                    }
                }
                json.put( "tracks", tracks );
            } catch ( JSONException e ) {
                throw new IllegalArgumentException( e );
            }
        }

        /**
         * Reads the file and its save time.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if it can't be read or is no saved playlist
         */
        public void open( Context context, String filename ) throws IOException {
            // A loader cancelled before open does nothing: its state stays PENDING and json stays
            // unset, so read must not follow.
            if ( cancelMode == CancelMode.CANCEL ) {
                return;
            }
            state = State.RUNNING;
            final StringBuilder text = new StringBuilder();
            // openRead falls back to AtomicFile's backup when an earlier write was interrupted.
            try ( InputStream in = new AtomicFile( context.getFileStreamPath( filename ) ).openRead() ) {
                final BufferedReader reader = new BufferedReader( new InputStreamReader( in, "UTF-8" ) );
                // Lines are rejoined with '\n', and the cancel flag is checked between lines.
                for ( String line; ( line = reader.readLine() ) != null && cancelMode != CancelMode.CANCEL; ) {
                    text.append( line ).append( '\n' );
                }
                if ( cancelMode == CancelMode.CANCEL ) {
                    state = State.FAILED;
                    return;
                }
                json = new JSONObject( text.toString() );
                // savedAt is written by save; a file without it fails here as holding no playlist.
                timestampMillis = json.getLong( "savedAt" );
                state = State.DONE;
            } catch ( JSONException e ) {
                state = State.FAILED;
                throw new IOException( filename + " holds no playlist", e );
            } catch ( IOException e ) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * @return the playlist that open read
         */
        public Playlist read( Context context ) throws IOException {
            // Needs the json that open read. A missing required key, or an enum name that valueOf
            // rejects with IllegalArgumentException, becomes an IOException.
            try {
                final JSONArray tracks = json.getJSONArray( "tracks" );
                final List<AudioItem> items = new ArrayList<>();
                for ( int i = 0; i < tracks.length(); i++ ) {
                    final JSONObject track = tracks.getJSONObject( i );
                    // A missing track title or description becomes an empty string here, unlike
                    // the playlist-level fields, which become null.
                    items.add( new AudioItem( track.getString( "uri" ), track.optString( "title" ),
                            track.optString( "description" ), AudioItem.TrackType.valueOf( track.getString( "type" ) ) ) );
                }
                final Playlist playlist = new Playlist( items );
                playlist.id = json.optString( "id", null );
                playlist.name = json.optString( "name", null );
                playlist.description = json.optString( "description", null );
                playlist.folder = json.optString( "folder", null );
                playlist.updateMode = PlaylistUpdateMode.valueOf( json.getString( "updateMode" ) );
                playlist.order = PlaylistOrder.valueOf( json.getString( "order" ) );
                playlist.repeatMode = RepeatMode.valueOf( json.getString( "repeatMode" ) );
                // Goes through setCurrentIndex, so a stored index that no longer fits becomes -1.
                playlist.setCurrentIndex( json.getInt( "currentIndex" ) );
                return playlist;
            } catch ( JSONException | IllegalArgumentException e ) {
                throw new IOException( "not a saved playlist", e );
            }
        }

        /**
         * Writes the snapshot, stamped with the time now, so that a save that is cut short or
         * cancelled leaves the old file whole.
         */
        public void save( Context context, String filename ) throws IOException {
            state = State.RUNNING;
            final AtomicFile file = new AtomicFile( context.getFileStreamPath( filename ) );
            // Between startWrite and finishWrite, failWrite can restore the previous file.
            final FileOutputStream out = file.startWrite();
            try {
                // savedAt is added to the snapshot itself, so saving the same loader twice stamps
                // it again.
                out.write( json.put( "savedAt", System.currentTimeMillis() ).toString().getBytes( "UTF-8" ) );
                // Cancel is checked after writing but before finishWrite, so a cancelled save
                // never replaces the old file.
                if ( cancelMode == CancelMode.CANCEL ) {
                    throw new IOException( "cancelled" );
                }
                file.finishWrite( out );
            } catch ( JSONException | IOException e ) {
                file.failWrite( out );
                state = State.FAILED;
                throw new IOException( "unable to save " + filename, e );
            }
            state = State.DONE;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        /**
         * @return true if open stopped without a result
         */
        public boolean isFailed() {
            return state != State.DONE;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
