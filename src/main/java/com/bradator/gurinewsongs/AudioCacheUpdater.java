/*
 * Applies one finished download to a cache index and saves it on a worker thread. It prefers the
 * map that AudioCacheService has registered, falls back to reading the file with AudioCacheLoader,
 * and starts an empty map when no file exists. The three setters mark the key as downloaded at its
 * path, and AudioCacheSaver.write then persists the whole map.
 */
package com.bradator.gurinewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records that the track KEY was downloaded to PATH in the cache index
 * AUDIO_CACHE_FILENAME, which is not the one in use: the registered map of that name, or else its
 * file (a new one if there is none), is updated and saved. Answers SAVED with the request's
 * extras, or ERROR with KEY. It runs in the foreground, as it is started.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.bradator.gurinewsongs.extra.";

    public AudioCacheUpdater() {
        super( "AudioCacheUpdater" );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground( R.id.audio_cache_notification, AudioCacheSaver.notification( this ) );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        // An intent with any other action is dropped, and no reply is sent.
        if ( !"com.bradator.gurinewsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals( intent.getAction() ) ) {
            return;
        }
        final String cacheFileName = intent.getStringExtra( EXTRA + "AUDIO_CACHE_FILENAME" );
        final String key = intent.getStringExtra( EXTRA + "KEY" );
        final String path = intent.getStringExtra( EXTRA + "PATH" );
        // SAVED is built up front and carries every extra of the request, so the receiver can
        // match it. Any failure below replaces it with an ERROR that carries only KEY.
        Intent reply = new Intent( "com.bradator.gurinewsongs.AudioCacheUpdater.broadcast.SAVED" ).putExtras( intent );
        try {
            AudioCacheMap map = AudioCacheService.getCache( cacheFileName );
            if ( map == null ) {
                try {
                    map = AudioCacheLoader.read( this, cacheFileName );
                } catch ( FileNotFoundException e ) {
                    map = new AudioCacheMap( null );
                }
            }
            map.setPath( key, path );
            map.setFlag( key, true );
            map.setStatus( key, CacheItem.CacheState.DOWNLOADED );
            AudioCacheSaver.write( this, cacheFileName, map );
        } catch ( IOException | RuntimeException e ) {
            reply = new Intent( "com.bradator.gurinewsongs.AudioCacheUpdater.broadcast.ERROR" ).putExtra( EXTRA + "KEY", key );
        }
        LocalBroadcastManager.getInstance( this ).sendBroadcast( reply.addCategory( Intent.CATEGORY_DEFAULT ) );
    }
}
