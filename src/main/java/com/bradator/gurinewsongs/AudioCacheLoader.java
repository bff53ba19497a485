/*
 * Runs on the IntentService worker thread: onHandleIntent takes the file name from the intent, and
 * read() loads and parses that file. Only a successful parse registers the map with
 * AudioCacheService. Whatever the outcome, one local broadcast is sent whose action ends in the
 * reply word, and it carries the file name and flag back. Listeners therefore register for all
 * three actions.
 */
package com.bradator.gurinewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file (FILENAME) from app-private storage into a new AudioCacheMap,
 * registers it with AudioCacheService under that name, then answers LOADED; or FILE_NOT_FOUND or
 * ERROR. MERGE_AND_DELETE is passed back as it came.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.bradator.gurinewsongs.extra.";

    public AudioCacheLoader() {
        super( "AudioCacheLoader" );
    }

    static AudioCacheMap read( Context context, String cacheFileName ) throws IOException {
        // AtomicFile opens the file for reading. A missing file surfaces as FileNotFoundException,
        // which this method does not catch and so passes on unchanged.
        try ( InputStream in = new AtomicFile( context.getFileStreamPath( cacheFileName ) ).openRead() ) {
            final ByteArrayOutputStream text = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            // Reads until read() reports the end of the stream, building the whole text in memory
            // before parsing.
            for ( int count; ( count = in.read( buffer ) ) > 0; ) {
                text.write( buffer, 0, count );
            }
            return AudioCacheMap.fromJson( text.toString( "UTF-8" ) );
        } catch ( JSONException | IllegalArgumentException e ) {
            throw new IOException( cacheFileName + " holds no cache index", e );
        }
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        final String cacheFileName = intent.getStringExtra( EXTRA + "FILENAME" );
        String reply = "LOADED";
        try {
            AudioCacheService.registerCache( cacheFileName, read( this, cacheFileName ) );
        } catch ( FileNotFoundException e ) {
            reply = "FILE_NOT_FOUND";
        } catch ( IOException e ) {
            reply = "ERROR";
        }
        LocalBroadcastManager.getInstance( this ).sendBroadcast(
                new Intent( "com.bradator.gurinewsongs.AudioCacheLoader.broadcast." + reply )
                        .addCategory( Intent.CATEGORY_DEFAULT )
                        .putExtra( EXTRA + "FILENAME", cacheFileName )
                        .putExtra( EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra( EXTRA + "MERGE_AND_DELETE", false ) ) );
    }
}
