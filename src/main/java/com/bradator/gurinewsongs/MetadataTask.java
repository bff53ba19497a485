/*
 * Holds the tag-reading and answering steps shared by the track-info tasks. A subclass that reads
 * tags calls readTags in doInBackground and passes the array to answer from onPostExecute, so its
 * Listener runs on the main thread.
 */
package com.bradator.gurinewsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The screens' background track-info tasks: AssetInfoTask and RemoteMetadataTask read a file's tags
 * and answer a Listener, RemoteTrackInfoTask reads a stream's statistics. All answer on the main
 * thread.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Gets a file's tags; each is null when the file has none, and all are null when the file
     * can't be read.
     */
    public interface Listener {
        void onMetadataRetrieved( String title, String artist, String album, String year );
    }

    /**
     * Reads title, artist, album and year from a retriever that has its source, then releases it.
     */
    static String[] readTags( MediaMetadataRetriever retriever ) {
        // Any runtime failure while extracting, such as a retriever that never got a source, gives
        // an array of four nulls instead.
        try {
            return new String[] {
                    retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_TITLE ),
                    retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST ),
                    retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM ),
                    retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_YEAR ) };
        } catch ( RuntimeException e ) {
            return new String[4];
        } finally {
            // Release runs on both paths, and its own errors are swallowed so they can't replace
            // the tags already read.
            try {
                retriever.release();
            } catch ( java.io.IOException | RuntimeException ignored ) {
            }
        }
    }

    static void answer( Listener listener, String[] tags ) {
        // Indexes 0 to 3 follow readTags' order: title, artist, album, year.
        listener.onMetadataRetrieved( tags[0], tags[1], tags[2], tags[3] );
    }
}
