/*
 * Reads a remote file's title, artist, album and year on a worker and hands them to the listener
 * on the main thread.
 */
package com.bradator.gurinewsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track, given by its URL.
 */
public class RemoteMetadataTask extends MetadataTask<String, String[]> {

    private final Listener listener;

    public RemoteMetadataTask( Listener listener ) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground( String... urls ) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used; the empty header map selects the setDataSource form
            // meant for network sources.
            retriever.setDataSource( urls[0], new HashMap<String, String>() );
        } catch ( RuntimeException e ) {
            // A retriever left with no source gives no tags.
        }
        // readTags releases the retriever whether or not a source was set.
        return readTags( retriever );
    }

    @Override
    protected void onPostExecute( String[] tags ) {
        answer( listener, tags );
    }
}
