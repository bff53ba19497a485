/*
 * Holds per-uri cache entries behind the map's own lock and hands out copies, so callers never
 * change an entry outside it. Writers go through item(), which creates entries on demand.
 * setStatus and mergeFrom do their outside work, listener calls and file deletion, only after
 * leaving the lock. toJson and fromJson give the text form that AudioCacheLoader reads back, with
 * keys state, cached, path and size.
 */
package com.bradator.gurinewsongs;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The offline cache index: track uri to CacheItem. Its files live in the app's own folder on
 * external storage, which needs no Context to find. It is used from the main thread and from
 * worker threads, so every member is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told of each file the map deletes itself: the file of an entry that a merge replaced by one
     * with another file.
     */
    public interface DeleteCallback {
        void onDelete( String uri, String filepath, boolean success );
    }

    /**
     * One instance shared by all its users, created with no delete callback.
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap( null );

    /**
     * Both fields are volatile, so a listener set on one thread is seen by others without taking
     * the lock. Each is read once into a local before use.
     */
    volatile CacheUpdater.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap( DeleteCallback deleteCallback ) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Callers must hold the lock. fromJson is the exception, because its map is not yet shared.
     */
    private CacheItem item( String uri ) {
        CacheItem item = items.get( uri );
        if ( item == null ) {
            item = new CacheItem();
            items.put( uri, item );
        }
        return item;
    }

    public synchronized boolean isTracked( String uri ) {
        return items.containsKey( uri );
    }

    /**
     * @return a copy of the uri's entry, or an empty item when it is not tracked
     */
    public synchronized CacheItem getItem( String uri ) {
        final CacheItem item = items.get( uri );
        // An untracked uri gives CacheItem.empty() and stays untracked, unlike the setters, which
        // add it.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus( String uri ) {
        return getItem( uri ).state;
    }

    /**
     * Sets the uri's state, tracking it if it isn't yet; a change is told to the status listener.
     */
    public void setStatus( String uri, CacheItem.CacheState state ) {
        final boolean changed;
        synchronized ( this ) {
            final CacheItem item = item( uri );
            changed = item.state != state;
            item.state = state;
        }
        // Reading the field once means a listener cleared by another thread between the check and
        // the call cannot cause a null dereference. The call runs outside the lock and only when
        // the state really changed.
        final CacheUpdater.StatusListener listener = statusListener;
        if ( changed && listener != null ) {
            listener.onStatusChanged( uri, state );
        }
    }

    public synchronized void setFlag( String uri, boolean cached ) {
        item( uri ).cached = cached;
    }

    public synchronized void setSize( String uri, int size ) {
        item( uri ).size = size;
    }

    public synchronized void setPath( String uri, String path ) {
        item( uri ).fileName = path;
    }

    public synchronized boolean isCached( String uri ) {
        final CacheItem item = items.get( uri );
        return item != null && item.cached;
    }

    /**
     * @param key a track's uri, or the path of a file in the cache directory (an item's fileName)
     * @return the path of the uri's file, or the path itself; "" for anything else
     */
    public synchronized String getFilePath( String key ) {
        final CacheItem item = items.get( key );
        if ( item != null ) {
            return item.fileName;
        }
        // With directory D, the path D/a.mp3 is returned as is, while D itself or D2/a.mp3 give ""
        // because the separator must follow D.
        return key != null && key.startsWith( getDirectory() + File.separator ) ? key : "";
    }

    public String getDirectory() {
        return new File( Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/AudioCache" ).getPath();
    }

    /**
     * @return a path in the cache directory for the uri's file, named after its last segment
     */
    public String createFilePath( String uri ) {
        // Characters other than letters, digits, dot, underscore and dash become "_". A uri with
        // no '/' keeps its whole text, since lastIndexOf gives -1 and the substring starts at 0.
        final String name = uri.substring( uri.lastIndexOf( '/' ) + 1 ).replaceAll( "[^A-Za-z0-9._-]", "_" );
        // The hex hash prefix keeps equal last segments apart. For example, .../x/song.mp3 and
        // .../y/song.mp3 both give song.mp3, but their prefixes differ unless the hashes collide.
        return new File( getDirectory(), Integer.toHexString( uri.hashCode() ) + "_" + name ).getPath();
    }

    /**
     * Takes in every entry of other; where other has another file for a uri, the old file is
     * deleted.
     */
    public void mergeFrom( AudioCacheMap other ) {
        final Map<String, CacheItem> taken;
        synchronized ( other ) {
            // Entries are copied under other's lock, which is released before this map's lock is
            // taken, so the two monitors are never held together.
            taken = new HashMap<>( other.items );
        }
        for ( Map.Entry<String, CacheItem> entry : taken.entrySet() ) {
            final String oldPath;
            synchronized ( this ) {
                final CacheItem old = items.put( entry.getKey(), entry.getValue().copy() );
                // An old file counts as replaced only when its path was non-empty and differs from
                // the new one. No prior entry, or the same path, deletes nothing.
                oldPath = old != null && old.fileName.length() > 0 && !old.fileName.equals( entry.getValue().fileName ) ? old.fileName : null;
            }
            // Deletion and the callback run outside the lock. The callback learns whether delete()
            // succeeded, and files already gone are skipped silently.
            if ( oldPath != null && new File( oldPath ).exists() ) {
                final boolean deleted = new File( oldPath ).delete();
                final DeleteCallback callback = deleteCallback;
                if ( callback != null ) {
                    callback.onDelete( entry.getKey(), oldPath, deleted );
                }
            }
        }
    }

    /**
     * Holding the lock through the loop stops other threads from changing items mid-iteration.
     */
    synchronized String toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
            final CacheItem item = entry.getValue();
            json.put( entry.getKey(), new JSONObject().put( "state", item.state.name() ).put( "cached", item.cached )
                    .put( "path", item.fileName ).put( "size", item.size ) );
        }
        return json.toString();
    }

    /**
     * A missing key or wrong type throws JSONException, and an unknown state name throws
     * IllegalArgumentException from valueOf. Either one aborts the whole load, so no partial map
     * is returned.
     */
    static AudioCacheMap fromJson( String text ) throws JSONException {
        final AudioCacheMap map = new AudioCacheMap( null );
        final JSONObject json = new JSONObject( text );
        for ( Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            final String uri = uris.next();
            final JSONObject entry = json.getJSONObject( uri );
            final CacheItem item = map.item( uri );
            item.state = CacheItem.CacheState.valueOf( entry.getString( "state" ) );
            item.cached = entry.getBoolean( "cached" );
            item.fileName = entry.getString( "path" );
            item.size = entry.getInt( "size" );
        }
        return map;
    }
}
