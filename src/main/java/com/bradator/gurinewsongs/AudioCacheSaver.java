/*
 * Saves one registered cache index to its file on a worker thread and reports the outcome by local
 * broadcast. onHandleIntent looks the map up by the FILENAME extra and hands it to write. write
 * goes through AtomicFile, so a failed write leaves the previous file as it was. The service then
 * broadcasts SAVED or ERROR with the same FILENAME. write and notification are static so that
 * AudioCacheUpdater can reuse them.
 */
package com.bradator.gurinewsongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache index registered with AudioCacheService under FILENAME to that file in
 * app-private storage, then answers SAVED or ERROR. It runs in the foreground, as it is started.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheUpdater and FileDownloader build their extra keys with the same prefix, so the
     * keys match across the three services.
     */
    private static final String EXTRA = "com.bradator.gurinewsongs.extra.";

    public AudioCacheSaver() {
        super( "AudioCacheSaver" );
    }

    /**
     * The notification of the cache's foreground helpers, on AudioCacheService's channel.
     */
    static Notification notification( Context context ) {
        return new NotificationCompat.Builder( context, "audio_cache" )
                .setSmallIcon( android.R.drawable.stat_sys_download )
                .setContentTitle( context.getString( R.string.audio_manager_notification_channel ) )
                .build();
    }

    /**
     * Writes the map so that a write cut short leaves the old file whole.
     */
    static void write( Context context, String cacheFileName, AudioCacheMap map ) throws IOException {
        // getFileStreamPath resolves the bare name inside the app's private files directory.
        final AtomicFile file = new AtomicFile( context.getFileStreamPath( cacheFileName ) );
        final FileOutputStream out = file.startWrite();
        try {
            // The whole index is serialized in memory before any byte is written, and a
            // JSONException from toJson is treated like an I/O failure.
            out.write( map.toJson().getBytes( "UTF-8" ) );
            file.finishWrite( out );
        } catch ( JSONException | IOException e ) {
            // failWrite discards the half-written new file, so the old contents survive. The cause
            // is rethrown wrapped in IOException so callers catch a single type.
            file.failWrite( out );
            throw new IOException( "unable to write " + cacheFileName, e );
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called once per service instance, before any intent is handled, so every save runs with
        // the notification shown.
        startForeground( R.id.audio_cache_notification, notification( this ) );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        final String cacheFileName = intent.getStringExtra( EXTRA + "FILENAME" );
        final AudioCacheMap map = AudioCacheService.getCache( cacheFileName );
        String reply = "SAVED";
        try {
            // A missing map goes through the same catch, so the reply is ERROR and no exception
            // escapes the worker.
            if ( map == null ) {
                throw new IOException( "no cache is registered as " + cacheFileName );
            }
            write( this, cacheFileName, map );
        } catch ( IOException e ) {
            reply = "ERROR";
        }
        // The reply is sent on every path, so a caller waiting on its FILENAME always hears SAVED
        // or ERROR.
        LocalBroadcastManager.getInstance( this ).sendBroadcast(
                new Intent( "com.bradator.gurinewsongs.AudioCacheSaver.broadcast." + reply )
                        .addCategory( Intent.CATEGORY_DEFAULT )
                        .putExtra( EXTRA + "FILENAME", cacheFileName ) );
    }
}
