/*
 * Runs on a background thread. The first descriptor passed to execute is opened as a byte range
 * with MediaMetadataRetriever and closed by the try block. The inherited readTags then builds the
 * result, and onPostExecute hands it to the listener through answer on the main thread. A failed
 * open still goes through readTags.
 */
package com.bradator.gurinewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged track, given as an AssetFileDescriptor, which it closes.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    public AssetInfoTask( Listener listener ) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground( AssetFileDescriptor... files ) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try ( AssetFileDescriptor file = files[0] ) {
            retriever.setDataSource( file.getFileDescriptor(), file.getStartOffset(), file.getLength() );
        } catch ( IOException | RuntimeException e ) {
            // A retriever left with no source gives no tags.
        }
        return readTags( retriever );
    }

    @Override
    protected void onPostExecute( String[] tags ) {
        answer( listener, tags );
    }
}
